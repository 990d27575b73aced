package at.letto.export.dto.category;

import at.letto.export.dto.ImportExportDto;
import at.letto.export.dto.questions.ExportQuestionV1;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

/**
 * Eine Kategorie mit ihren Fragen und Unterkategorien.
 * In JSON, where an ExportCategoryV1 is expected (e.g. in a list), "className" may be left out.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "className", defaultImpl = ExportCategoryV1.class)
public class ExportCategoryV1 extends ImportExportDto {

    private int id;
    private String name = "";
    /**
     * countQuestions expects both lists to be non-null; a fresh instance starts with empty ones.
     */
    private List<ExportQuestionV1> questions = new ArrayList<>();
    private List<ExportCategoryV1> categories = new ArrayList<>();

    /** Rückverweis auf die Oberkategorie: nicht in JSON, toString, equals und hashCode */
    @JsonIgnore
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private ExportCategoryV1 parent;

    /** Anzahl der Fragen in dieser Kategorie und allen Unterkategorien. */
    public int countQuestions() {
        int n = questions.size();
        // The categories must form a tree: a category reachable from itself would recurse without
        // end. Example: 3 own questions plus subcategories with 2 and 1 give 6.
        for (ExportCategoryV1 c : categories) n += c.countQuestions();
        return n;
    }

    /** Anzahl der Fragen, mit recursive auch die der Unterkategorien. */
    public int calcQuestionAnzahl(boolean recursive) {
        // With recursive false, only this category's own questions are counted.
        return recursive ? countQuestions() : questions.size();
    }
}
