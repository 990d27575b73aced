package at.letto.edit.dto.testresult;

import java.util.ArrayList;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Ergebnis eines Versuchs eines Schülers. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class VersuchResultDto {

    /** ID des Versuchs */
    private int id;

    /** Name des Schülers */
    private String schueler;

    /** erreichte Punkte */
    private double points;

    /** Note */
    private String note;

    /** Ergebnisse der einzelnen Fragen */
    private List<DetailResultlDto> details = new ArrayList<>();
}
