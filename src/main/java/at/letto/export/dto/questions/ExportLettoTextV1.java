package at.letto.export.dto.questions;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

/**
 * Ein Text einer Frage (Fragetext, Feedback, Hinweis ...) mit seinen Dateien.
 */
@Data
@NoArgsConstructor
public class ExportLettoTextV1 {

    private long id;
    private String format = "";
    private String text = "";
    /**
     * The files of this text. The list starts empty and is not null on a new instance.
     */
    private List<ExportLettoFileV1> files = new ArrayList<>();
}
