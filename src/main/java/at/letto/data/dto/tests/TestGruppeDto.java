package at.letto.data.dto.tests;

import java.util.ArrayList;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Eine Gruppe eines Tests mit ihren Bereichen. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TestGruppeDto {

    /** ID der Gruppe */
    private int id;

    /** Name der Gruppe */
    private String gruppenName;

    /** Bereiche der Gruppe */
    private List<TestBereichDto> bereiche = new ArrayList<>();
}
