package at.letto.edit.dto.testresult;

import java.util.ArrayList;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Ergebnisse einer Testgruppe: die Versuche der Schüler. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TestGruppeResultsDto {

    /** ID der Gruppe */
    private int idGruppe;

    /** Name der Gruppe */
    private String gruppenName;

    /** Versuche der Schüler */
    private List<VersuchResultDto> versuche = new ArrayList<>();
}
