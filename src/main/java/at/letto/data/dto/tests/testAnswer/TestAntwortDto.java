package at.letto.data.dto.tests.testAnswer;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Antwort eines Schülers auf eine Testfrage. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TestAntwortDto {

    /** ID der Antwort */
    private int id;

    /** ID des Testdetails */
    private int idDetail;

    /** Antwort des Schülers */
    private String antwort;

    /** erreichte Punkte, null wenn nicht bewertet */
    private Double points;
}
