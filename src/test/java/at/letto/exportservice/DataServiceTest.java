/*
 * Tests that several export kinds come out right, and that LTO files import into a category store:
 * a category tree, a test with student answers, a grading catalog and a teacher's class. Each
 * export result is checked for "OK" and its generated file is read under ROOT as text or as a JSON
 * tree. The expected names, ids and grades are values from the store behind STUB. Import checks
 * read STUB's store directly, walking its category tree while holding the store's lock.
 */
package at.letto.exportservice;

import static org.assertj.core.api.Assertions.assertThat;

import at.letto.export.dto.ExportIdV1;
import at.letto.export.dto.ExportResultDto;
import at.letto.export.dto.FileTransferDto;
import at.letto.export.dto.ImportResultDto;
import at.letto.export.dto.category.ExportCategoryV1;
import at.letto.export.dto.questions.ExportQuestionV1;
import at.letto.export.dto.tests.ExportTestStudentDto;
import at.letto.export.dto.tests.ExportTestV1;
import at.letto.export.dto.tests.TestFragenStudentDto;
import at.letto.export.lehrerKlasse.ExportActivityV1;
import at.letto.export.lehrerKlasse.ExportLehrerKlasseV1;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Exports that load from the data and edit services (the stand-in) and imports into the data service. */
class DataServiceTest extends ServiceTest {

    /**
     * Base folder for generated files; text() prepends it to the file path the result reports.
     */
    private static final String ROOT = "/opt/letto/docker/storage";

    /**
     * Subcategories keep their argument order, so cat(1, "Mathematik", cat(2, ...), cat(3, ...))
     * gives Geometrie at index 0 and Algebra at index 1 of the JSON's categories array.
     */
    private static ExportCategoryV1 cat(int id, String name, ExportCategoryV1... subs) {
        ExportCategoryV1 c = new ExportCategoryV1();
        c.setId(id);
        c.setName(name);
        c.getCategories().addAll(List.of(subs));
        return c;
    }

    /**
     * "MoodleShortAnswer" is a QuestionType enum name, so QuestionType.getType resolves it
     * directly.
     */
    private static ExportQuestionV1 question(String name) {
        ExportQuestionV1 q = new ExportQuestionV1();
        q.setName(name);
        q.setQuestionType("MoodleShortAnswer");
        q.setPunkte(1);
        return q;
    }

    /**
     * A failed export stops the test here, with the result's message as the assertion description,
     * before any file is read.
     */
    private static String text(ExportResultDto r) throws Exception {
        assertThat(r.getResult()).as(r.getMsg()).isEqualTo("OK");
        return Files.readString(new File(ROOT + r.getGeneratedFile().getFilePath()).toPath());
    }

    private static JsonNode json(ExportResultDto r) throws Exception {
        return new ObjectMapper().readTree(text(r));
    }

    /** names of the questions of the category with that id in the stand-in's store */
    private static List<String> storeQuestions(int idCategory) {
        // Throws NullPointerException when no category has that id, because storeCategory then
        // returns null.
        return storeCategory(idCategory).getQuestions().stream().map(ExportQuestionV1::getName).collect(Collectors.toList());
    }

    /** the category with that id in the stand-in's store (null: none) */
    private static ExportCategoryV1 storeCategory(int id) {
        // Locks the same object that ltoQuestionImportsIntoTheStore locks while it changes the
        // store, so that change cannot overlap this walk.
        synchronized (STUB.getStore()) {
            // Breadth-first walk: the copied list grows while it is indexed, since each category's
            // children are appended after it, so every depth is visited. For the sample tree the
            // order is 1, 2, 3.
            List<ExportCategoryV1> all = new ArrayList<>(STUB.getStore().getCategories());
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i).getId() == id) return all.get(i);
                all.addAll(all.get(i).getCategories());
            }
            return null;
        }
    }

    private static ExportCategoryV1 sampleTree() {
        return cat(1, "Mathematik", cat(2, "Geometrie"), cat(3, "Algebra"));
    }

    @Test
    void categoryTreeToLtoAndJsonHoldsTheStoresQuestions() throws Exception {
        // The question names are not in sampleTree, so finding them shows the export loaded each
        // category's questions from the store by id.
        String lto = text(exportSync(sampleTree(), "DataServiceTest-cat-lto", "target", "lto"));
        assertThat(lto).contains("Mathematik", "Grundbegriffe", "Geometrie", "Dreieck", "Algebra", "Lineare Gleichung", "Bruchrechnen");
        JsonNode root = json(exportSync(sampleTree(), "DataServiceTest-cat-json", "target", "json"));
        // JSON pointers: questions of the root come first, and the root's first subcategory
        // (Geometrie) holds Dreieck.
        assertThat(root.at("/questions/0/name").asText()).isEqualTo("Grundbegriffe");
        assertThat(root.at("/categories/0/questions/0/name").asText()).isEqualTo("Dreieck");
        assertThat(root.at("/categories/1/questions").findValuesAsText("name")).contains("Lineare Gleichung", "Bruchrechnen");
    }

    @Test
    void testToJsonHoldsContentsResultsScaledQuestionsAndAnswersOfListedStudents() throws Exception {
        ExportTestV1 test = new ExportTestV1();
        test.setId(10);
        test.setName("Mathematiktest 1");
        ExportTestStudentDto anna = new ExportTestStudentDto();
        anna.setName("Anna Berger");
        anna.setTestGruppe("A");
        // The idTd values 71 and 72 come back as keys under /testDetails.
        for (int idTd : new int[]{71, 72}) {
            TestFragenStudentDto f = new TestFragenStudentDto();
            f.setIdTd(idTd);
            anna.getStudentFragen().add(f);
        }
        test.getStudents().add(anna);
        // Extra parameters follow the target, here "klasse" = "3A", which shows up as /klasse in
        // the output.
        JsonNode d = json(exportSync(test, "DataServiceTest-test", "target", "json", "klasse", "3A"));
        assertThat(d.at("/inhalt/id").asInt()).isEqualTo(20);
        assertThat(d.at("/inhalt/testGruppen").size()).isEqualTo(2);
        assertThat(d.at("/results/gruppen/1/versuche/0/schueler").asText()).isEqualTo("Ben Huber");
        assertThat(d.at("/klasse").asText()).isEqualTo("3A");
        // test question 43 is question 104 (2 points in the store) with 6 points in the test
        assertThat(d.at("/questions/43/name").asText()).isEqualTo("Grundbegriffe");
        assertThat(d.at("/questions/43/punkte").asDouble()).isEqualTo(6.0);
        assertThat(d.at("/questions/43/subQuestions/0/grade").asDouble()).isEqualTo(6.0);
        // Sub-question grades of question 42, in order, as text of the JSON numbers.
        assertThat(d.at("/questions/42/subQuestions").findValuesAsText("grade")).containsExactly("4.0", "2.0");
        // only Anna is listed: her two latest answers, none of Ben's
        assertThat(d.at("/testDetails").size()).isEqualTo(2);
        // testDetails is keyed by idTd, and only Anna's ids appear.
        assertThat(d.at("/testDetails/72/answer/antwort").asText()).isEqualTo("x=-0.5; x2=0.25");
        assertThat(d.at("/testDetails/71/versuchResult/note").asText()).isEqualTo("Gut");
    }

    @Test
    void gradingCatalogToJson() throws Exception {
        ExportIdV1 id = new ExportIdV1();
        id.setModus("export_katalog");
        id.setId(5);
        JsonNode d = json(exportSync(id, "DataServiceTest-katalog", "target", "json"));
        assertThat(d.at("/katalog/name").asText()).isEqualTo("Beurteilung Mathematik");
        assertThat(d.at("/katalog/eintraege").findValuesAsText("name")).containsExactly("Schularbeiten", "Tests", "Mitarbeit");
    }

    @Test
    void teacherClassToJsonHoldsTestContentsQuestionsAndClassGradings() throws Exception {
        ExportLehrerKlasseV1 lk = new ExportLehrerKlasseV1();
        lk.setId(7);
        ExportActivityV1 a = new ExportActivityV1();
        a.setId(91);
        a.setIdTest(10);
        ExportActivityV1 b = new ExportActivityV1();
        b.setId(92);
        lk.getActivities().addAll(List.of(a, b));
        JsonNode d = json(exportSync(lk, "DataServiceTest-lk", "target", "json"));
        // Only activity 91 sets a test id, so the export yields exactly one test content, the test
        // with id 20.
        assertThat(d.at("/activityInhalt").size()).isEqualTo(1);
        assertThat(d.at("/activityInhalt").elements().next().at("/id").asInt()).isEqualTo(20);
        assertThat(d.at("/questions").findValuesAsText("name")).containsExactlyInAnyOrder("Dreieck", "Lineare Gleichung", "Grundbegriffe");
        assertThat(d.at("/klassenBeurteilungen").findValuesAsText("note")).containsExactly("Gut", "Befriedigend");
    }

    @Test
    void ltoCategoryTreeImportsIntoTheStore() {
        // Both categories use id 0; the import assigns fresh ids, which the test reads back from
        // the result message.
        ExportCategoryV1 tree = cat(0, "Importbaum", cat(0, "Unterkategorie"));
        tree.getQuestions().add(question("Importfrage 1"));
        tree.getCategories().get(0).getQuestions().add(question("Importfrage 2"));
        ExportResultDto lto = exportSync(tree, "DataServiceTest-imp-src", "target", "lto");
        // The tree is exported to LTO first, then that generated file is imported below category 2
        // of STUB's store.
        ImportResultDto r = importSync(lto.getGeneratedFile(), "DataServiceTest-imp-cat", "mode", "lto",
                "dataserviceurl", STUB.getUrl(), "idcategory", "2");
        assertThat(r.getResult()).isEqualTo("OK");
        assertThat(r.getMsg()).matches("imported Category ID:\\d+");
        // Removing every non-digit turns "imported Category ID:37" into 37. This works because the
        // message has just one run of digits, as the pattern above enforces.
        int id = Integer.parseInt(r.getMsg().replaceAll("\\D", ""));
        ExportCategoryV1 imported = storeCategory(id);
        assertThat(imported.getName()).isEqualTo("Importbaum");
        // The new tree must hang below Geometrie (id 2), the idcategory given to the import.
        assertThat(storeCategory(2).getCategories()).contains(imported);
        assertThat(storeQuestions(id)).containsExactly("Importfrage 1");
        assertThat(imported.getCategories()).hasSize(1);
        assertThat(storeQuestions(imported.getCategories().get(0).getId())).containsExactly("Importfrage 2");
        // The same file is imported again below a category id that is not in the store, and this
        // must fail with the exact message.
        r = importSync(lto.getGeneratedFile(), "DataServiceTest-imp-nocat", "mode", "lto",
                "dataserviceurl", STUB.getUrl(), "idcategory", "99999");
        assertThat(r.getResult()).isEqualTo("ERROR");
        assertThat(r.getMsg()).isEqualTo("cannot import data into database! Kategorie 99999 nicht gefunden");
    }

    @Test
    void ltoQuestionImportsIntoTheStore() {
        // Category 900 is added only if it is missing, so tests running again in the same store
        // leave one copy.
        synchronized (STUB.getStore()) {
            if (storeCategory(900) == null) STUB.getStore().getCategories().add(cat(900, "DataServiceTest"));
        }
        ExportResultDto lto = exportSync(question("Einzelfrage"), "DataServiceTest-imp-qsrc", "target", "lto");
        ImportResultDto r = importSync(lto.getGeneratedFile(), "DataServiceTest-imp-q", "mode", "lto",
                "dataserviceurl", STUB.getUrl(), "idcategory", "900");
        assertThat(r.getMsg()).matches("imported Question ID:\\d+");
        int id = Integer.parseInt(r.getMsg().replaceAll("\\D", ""));
        // anyMatch, since category 900 may already hold questions from earlier imports. The new
        // question is found by its assigned id and name.
        assertThat(storeCategory(900).getQuestions()).anyMatch(q -> q.getId() == id && Objects.equals(q.getName(), "Einzelfrage"));
    }

    @Test
    void loadingErrorsEndTheExport() {
        ExportIdV1 id = new ExportIdV1();
        // A modus the export does not handle ends with an ERROR result naming the modus.
        id.setModus("print_liste");
        ExportResultDto r = exportSync(id, "DataServiceTest-err-modus", "target", "json");
        assertThat(r.getResult()).isEqualTo("ERROR");
        assertThat(r.getMsg()).isEqualTo("Modus print_liste in ExportIdV1 ist noch nicht realisiert!");
        ExportTestV1 test = new ExportTestV1();
        // No test with id 99 can be loaded, and the message begins with the loading failure
        // prefix.
        test.setId(99);
        r = exportSync(test, "DataServiceTest-err-test", "target", "json");
        assertThat(r.getResult()).isEqualTo("ERROR");
        assertThat(r.getMsg()).startsWith("Test kann nicht geladen werden -> ");
        // a category without dataserviceurl
        r = export(sampleTree(), "DataServiceTest-err-cat", params("cmd", "new", "synchron", "true", "target", "json"));
        assertThat(r.getResult()).isEqualTo("ERROR");
    }
}
