package at.letto.data.restclient;

import at.letto.data.dto.beurteilung.KlassenBeurteilungDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.export.dto.category.ExportCategoryV1;
import at.letto.export.dto.questions.ExportQuestionV1;
import at.letto.tools.rest.DtoAndMsg;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

/** REST-Client des Data-Service (HTTP Basic); die Aufrufe sind nach Bereichen in den öffentlichen Feldern gruppiert. */
public class RestLettoDataService {

    /** Export und Import von Kategorien und Fragen */
    public final Export export;
    /** Testdetails */
    public final Td td;
    /** Fragen */
    public final Question question;
    /** Beurteilungen */
    public final Beurteilung beurteilung;

    /**
     * This constructor sends idSchule as 0.
     */
    public RestLettoDataService(String url, String user, String password, String school) {
        this(url, user, password, 0, school);
    }

    public RestLettoDataService(String url, String user, String password, int idSchule, String school) {
        // Every request carries idSchule and school. nullWhenRefused is false, so 401/403 arrives
        // as DtoAndMsg.error, not as null.
        RestClient c = new RestClient(url, user, password, false, "idSchule", idSchule, "school", school);
        // All four groups share one client, with the same credentials and default parameters.
        export = new Export(c);
        td = new Td(c);
        question = new Question(c);
        beurteilung = new Beurteilung(c);
    }

    /** Export und Import: {url}/api/export/... */
    public static class Export {
        private final RestClient c;
        Export(RestClient c) { this.c = c; }

        /** Kategorie mit ihren Fragen */
        public DtoAndMsg<ExportCategoryV1> loadCategoryQuestions(int idCategory) {
            // The anonymous TypeReference subclass keeps the full generic type,
            // DtoAndMsg<ExportCategoryV1>, for Jackson at runtime. The diamond takes it from the
            // return type.
            return c.call(new TypeReference<>() {}, null, "export/loadCategoryQuestions", "idCategory", idCategory);
        }

        /** eine Frage */
        public DtoAndMsg<ExportQuestionV1> loadQuestions(int idQuestion) {
            return c.call(new TypeReference<>() {}, null, "export/loadQuestions", "idQuestion", idQuestion);
        }

        /** speichert eine Kategorie mit ihren Fragen unter der Kategorie idCategory, liefert die ID der Kategorie */
        public DtoAndMsg<Integer> saveCategory(int idCategory, boolean saveCategoryName, String importquestion, ExportCategoryV1 category) {
            // A non-null category makes this a POST with a JSON body. A null category turns it
            // into a GET without a body.
            return c.call(new TypeReference<>() {}, category, "export/saveCategory",
                    "idCategory", idCategory, "saveCategoryName", saveCategoryName, "importquestion", importquestion);
        }

        /** speichert eine Frage in der Kategorie idCategory, liefert die ID der Frage */
        public DtoAndMsg<Integer> saveQuestion(int idCategory, String importquestion, ExportQuestionV1 question) {
            // A null question likewise turns the call into a GET without a body.
            return c.call(new TypeReference<>() {}, question, "export/saveQuestion",
                    "idCategory", idCategory, "importquestion", importquestion);
        }
    }

    /** Testdetails: {url}/api/td/... */
    public static class Td {
        private final RestClient c;
        Td(RestClient c) { this.c = c; }

        /** letzte Antwort zu einem Testdetail */
        public DtoAndMsg<TestAntwortDto> loadLastTestAntwort(int idDetail) {
            return c.call(new TypeReference<>() {}, null, "td/loadLastTestAntwort", "idDetail", idDetail);
        }
    }

    /** Fragen: {url}/api/question/... */
    public static class Question {
        private final RestClient c;
        Question(RestClient c) { this.c = c; }

        /** Kurzdaten einer Frage */
        public DtoAndMsg<QuestionDTO> loadQuestion(int idQuestion) {
            return c.call(new TypeReference<>() {}, null, "question/loadQuestion", "idQuestion", idQuestion);
        }
    }

    /** Beurteilungen: {url}/api/beurteilung/... */
    public static class Beurteilung {
        private final RestClient c;
        Beurteilung(RestClient c) { this.c = c; }

        /** Beurteilungen einer Lehrer-Klasse */
        public DtoAndMsg<List<KlassenBeurteilungDTO>> loadKlassenBeurteilungen(int idLehrerKlasse) {
            return c.call(new TypeReference<>() {}, null, "beurteilung/loadKlassenBeurteilungen", "idLehrerKlasse", idLehrerKlasse);
        }
    }
}
