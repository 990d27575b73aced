package at.letto.edit.dto.testresult;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Ergebnis einer Frage in einem Versuch (Testdetail). */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DetailResultlDto {

    /** ID des Testdetails */
    private int id;

    /** ID der Testfrage */
    private int idTestFrage;

    /** Beispielnummer */
    private int bpNr;

    /** erreichte Punkte */
    private double points;
}
