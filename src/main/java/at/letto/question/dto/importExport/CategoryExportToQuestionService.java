package at.letto.question.dto.importExport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Kategoriebaum, wie er an einen Question-Service übergeben wird; der Konstruktor behält die übergebenen Listen. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CategoryExportToQuestionService {

    /** Name der Kategorie */
    private String name;

    /** Parameter des Exports */
    private HashMap<String,String> params = new HashMap<>();

    /** Unterkategorien */
    private List<CategoryExportToQuestionService> categories = new ArrayList<>();

    /** exportierte Fragen der Kategorie */
    private List<QuestionExportToQuestionService> questions = new ArrayList<>();
}
