package at.letto.export.dto.tests;

import at.letto.export.dto.ImportExportDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Export eines Tests; mit Schülern wird je Schüler ein eigener Testbogen erzeugt.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
public class ExportTestV1 extends ImportExportDto {

    private int id;
    private String name = "";
    private Date testDatum;
    /**
     * With no students, no per-student sheets are produced. testDatum has no default and may be
     * null.
     */
    private List<ExportTestStudentDto> students = new ArrayList<>();
}
