package at.letto.data.dto.question;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Kurzdaten einer Frage des Data-Service. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class QuestionDTO {

    /** ID der Frage */
    private int id;

    /** Name der Frage */
    private String name;

    /** Fragetyp */
    private String questionType;

    /** Punkte der Frage */
    private double punkte;
}
