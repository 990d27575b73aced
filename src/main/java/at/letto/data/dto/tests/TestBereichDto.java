package at.letto.data.dto.tests;

import java.util.ArrayList;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Ein Bereich einer Testgruppe mit seinen Fragengruppierungen. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TestBereichDto {

    /** ID des Bereichs */
    private int id;

    /** Name des Bereichs */
    private String name;

    /** Fragengruppierungen des Bereichs */
    private List<FragenGruppierung> gruppierungen = new ArrayList<>();
}
