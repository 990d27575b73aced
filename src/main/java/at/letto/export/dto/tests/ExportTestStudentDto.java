package at.letto.export.dto.tests;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

/**
 * Ein Schüler eines Tests mit seiner Testgruppe und seinen Testfragen.
 */
@Data
@NoArgsConstructor
public class ExportTestStudentDto {

    private String name = "";
    private String testGruppe = "";
    /**
     * One entry per test question of this student, each identified by its test detail id.
     */
    private List<TestFragenStudentDto> studentFragen = new ArrayList<>();
}
