package at.letto.export.dto.questions;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Kommentar zu einer Frage mit Icon (Name einer IconType-Konstante, z.B. BLOCKED).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExportQuestionCommentV1 {

    private int id;
    /**
     * The id of the question this comment belongs to, separate from the comment's own id.
     */
    private int idQuestion;
    private String message = "";
    private String icon = "";
}
