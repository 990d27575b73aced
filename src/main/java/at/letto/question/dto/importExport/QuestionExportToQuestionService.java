package at.letto.question.dto.importExport;

import at.letto.tools.enums.QuestionType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Verweis auf eine an einen Question-Service exportierte Frage. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class QuestionExportToQuestionService {

    /** Name der Frage */
    private String name;

    /** ID der Frage */
    private int id;

    /** Fragetyp */
    private QuestionType type;
}
