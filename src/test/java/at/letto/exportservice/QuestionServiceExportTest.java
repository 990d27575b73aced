/*
 * Tests the questionservice export target through the synchronous export endpoint, with the shared
 * STUB from ServiceTest acting as both data service and question service. Each test builds an
 * export DTO and calls exportTo, which adds the target and question-service params. It then checks
 * the result plus the questions and category trees the stub recorded. STUB and its store are
 * static and shared by every test, so assertions look only at entries appended after a saved
 * count, or at the last entry.
 */
package at.letto.exportservice;

import static org.assertj.core.api.Assertions.assertThat;

import at.letto.export.dto.ExportResultDto;
import at.letto.export.dto.ImportExportDto;
import at.letto.export.dto.category.ExportCategoryV1;
import at.letto.export.dto.questions.ExportQuestionCommentV1;
import at.letto.export.dto.questions.ExportQuestionV1;
import at.letto.question.dto.importExport.CategoryExportToQuestionService;
import at.letto.question.dto.importExport.QuestionExportToQuestionService;

import java.util.List;

import org.junit.jupiter.api.Test;

/** target questionservice: a category tree of the stand-in's data service sent to its question service. */
class QuestionServiceExportTest extends ServiceTest {

    /** the tree 1 Mathematik (Q104) / 2 Geometrie (Q101), 3 Algebra (Q102, Q103 BLOCKED) of sample-data.json */
    private static ExportCategoryV1 tree() {
        // Only ids and names are set and no questions are attached; the export must fetch each
        // category's questions from the stub's store by id.
        ExportCategoryV1 root = category(1, "Mathematik");
        root.getCategories().addAll(List.of(category(2, "Geometrie"), category(3, "Algebra")));
        return root;
    }

    private static ExportCategoryV1 category(int id, String name) {
        ExportCategoryV1 c = new ExportCategoryV1();
        c.setId(id);
        c.setName(name);
        return c;
    }

    /**
     * The id is prefixed to give each call its own transfer id. Calls go to fremdserverUri (STUB),
     * while the result message reports question_service_uri. The token decides whether the stub
     * accepts the import calls.
     */
    private ExportResultDto exportTo(ImportExportDto dto, String id, String token) {
        return exportSync(dto, "QuestionServiceExportTest-" + id,
                "target", "questionservice", "fremdserverUri", STUB.getUrl(), "fremdserverService", "question",
                "fremdserverToken", token, "question_service_uri", "http://qs.example");
    }

    @Test
    void categoryTreeIsSent() {
        // The count taken before the export lets the assertion skip questions that other tests
        // already sent to the shared store.
        int before = STUB.getStore().getImportedQuestions().size();
        ExportResultDto r = exportTo(tree(), "tree", TOKEN);
        assertThat(r.getResult()).as(r.getMsg()).isEqualTo("OK");
        assertThat(r.getMsg()).isEqualTo("3 question from 3 categories exported to http://qs.example");
        List<ExportQuestionV1> sent = STUB.getStore().getImportedQuestions();
        // The order is the root's question first, then Geometrie's, then Algebra's. Question 103
        // of Algebra is not sent, which matches the message's count of 3.
        assertThat(sent.subList(before, sent.size())).extracting(ExportQuestionV1::getId)
                .containsExactly(104, 101, 102);
        List<CategoryExportToQuestionService> trees = STUB.getStore().getImportedCategories();
        // The last recorded tree is the one this export sent.
        CategoryExportToQuestionService root = trees.get(trees.size() - 1);
        assertThat(root.getName()).isEqualTo("Mathematik");
        assertThat(root.getQuestions()).extracting(QuestionExportToQuestionService::getId).containsExactly(104);
        assertThat(root.getCategories()).extracting(CategoryExportToQuestionService::getName)
                .containsExactly("Geometrie", "Algebra");
        assertThat(root.getCategories().get(1).getQuestions()).extracting(QuestionExportToQuestionService::getName)
                .containsExactly("Lineare Gleichung");
    }

    @Test
    void questionWithoutCommentIconIsSent() {
        ExportQuestionV1 q = new ExportQuestionV1();
        q.setId(961);
        q.setName("ohne Icon");
        // The comment's last constructor argument is null, and the export must still send the
        // question.
        q.setQuestionComment(new ExportQuestionCommentV1(0, 961, "prüfen", null));
        ExportCategoryV1 c = category(960, "Kommentare");
        c.getQuestions().add(q);
        // The stub's handler threads synchronize on the same store object, so this edit cannot
        // overlap a request being answered.
        synchronized (STUB.getStore()) {
            STUB.getStore().getCategories().add(c);
        }
        // A fresh category with the same id 960 and no questions; the one question in the message
        // comes from the store entry added above.
        ExportResultDto r = exportTo(category(960, "Kommentare"), "icon", TOKEN);
        assertThat(r.getMsg()).isEqualTo("1 question from 1 categories exported to http://qs.example");
        List<ExportQuestionV1> sent = STUB.getStore().getImportedQuestions();
        assertThat(sent.get(sent.size() - 1).getName()).isEqualTo("ohne Icon");
    }

    @Test
    void refusedQuestionsOrCategoryFail() {
        int before = STUB.getStore().getImportedCategories().size();
        // For the wrong token the stub answers 401 on import paths, so the result is ERROR and no
        // tree is added.
        ExportResultDto r = exportTo(tree(), "token", "wrongtoken");
        assertThat(r.getResult()).isEqualTo("ERROR");
        assertThat(r.getMsg()).isEqualTo("Question-Export nicht möglich!");
        assertThat(STUB.getStore().getImportedCategories()).hasSize(before);
        // the question service refuses a category without a name
        r = exportTo(category(2, ""), "noname", TOKEN);
        assertThat(r.getResult()).isEqualTo("FAIL");
        assertThat(r.getMsg()).isEqualTo("Export error ");
    }

    @Test
    void singleQuestionIsNotSupported() {
        ExportQuestionV1 q = new ExportQuestionV1();
        q.setName("Q1");
        ExportResultDto r = exportTo(q, "question", TOKEN);
        assertThat(r.getResult()).isEqualTo("FAIL");
        assertThat(r.getMsg()).isEqualTo("ExportQuestionV1 is not supported to export!");
    }
}
