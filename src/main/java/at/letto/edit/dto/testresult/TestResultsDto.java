package at.letto.edit.dto.testresult;

import java.util.ArrayList;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Ergebnisse eines Tests, nach Gruppen. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TestResultsDto {

    /** ID des Testinhalts */
    private int idTestInhalt;

    /** Ergebnisse je Gruppe */
    private List<TestGruppeResultsDto> gruppen = new ArrayList<>();
}
