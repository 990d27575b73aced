package at.letto.data.dto.tests;

import java.util.ArrayList;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Gruppierung von Testfragen: idGruppierung 0 = jede Frage zählt einzeln, sonst zählt die Gruppierung mit ihren Punkten. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FragenGruppierung {

    /** ID der Gruppierung, 0 wenn die Fragen einzeln zählen */
    private int idGruppierung;

    /** Anzahl der Fragen, die gestellt werden */
    private int anz;

    /** Punkte der Gruppierung */
    private double points;

    /** Fragen der Gruppierung */
    private List<TestFrageDto> testFragen = new ArrayList<>();
}
