package at.letto.data.dto.tests;

import java.util.ArrayList;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Inhalt eines Tests: seine Gruppen mit Bereichen und Fragen. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TestInhaltDto {

    /** ID des Testinhalts */
    private int id;

    /** ID des Tests */
    private int idTest;

    /** Name des Tests */
    private String name;

    /** Gesamtpunkte des Tests */
    private double points;

    /** Gruppen des Tests (A, B, ...) */
    private List<TestGruppeDto> testGruppen = new ArrayList<>();
}
