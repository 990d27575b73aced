package at.letto.data.dto.tests;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Eine Frage eines Tests mit ihren Punkten. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TestFrageDto {

    /** ID der Testfrage */
    private int id;

    /** ID der Frage im Data-Service */
    private int idQuestion;

    /** Punkte der Frage im Test */
    private double points;
}
