package at.letto.question.restclient;

import at.letto.data.restclient.RestClient;
import at.letto.export.dto.questions.ExportQuestionV1;
import at.letto.question.dto.importExport.CategoryExportToQuestionService;
import at.letto.tools.rest.DtoAndMsg;
import com.fasterxml.jackson.core.type.TypeReference;

/** REST-Client des Question-Service (HTTP Basic); ein abgelehntes Token (HTTP 401/403) liefert null. */
public class QuestionRestService {

    private final RestClient c;

    /** Service unter der URL uri */
    public QuestionRestService(String uri, String user, String password) {
        c = new RestClient(uri, user, password, true);
    }

    /** Service unter uri/service */
    public QuestionRestService(String uri, String service, String user, String password) {
        this((uri == null ? "" : uri.replaceAll("/+$", ""))
                + (service == null || service.isBlank() ? "" : "/" + service.replaceAll("^/+", "")), user, password);
    }

    /** true, wenn der Service antwortet: {url}/api/info/ping */
    public boolean ping() {
        DtoAndMsg<String> r = c.call(new TypeReference<>() {}, null, "info/ping");
        // A null answer counts as not reachable.
        return r != null && r.checkOk();
    }

    /** übergibt eine Frage: POST {url}/api/import/importQuestion */
    public DtoAndMsg<String> importQuestion(ExportQuestionV1 question, String token) {
        // The trailing arguments pair a parameter name with its value.
        return c.call(new TypeReference<>() {}, question, "import/importQuestion", "token", token);
    }

    /** übergibt einen Kategoriebaum: POST {url}/api/import/importCategory */
    public DtoAndMsg<String> importCategory(CategoryExportToQuestionService category, String token) {
        return c.call(new TypeReference<>() {}, category, "import/importCategory", "token", token);
    }

    /** TeX-Code einer Frage (datasetNr ab 0), Bilder als Zeilen %@@IMAGE@@name=base64: {url}/api/tex/loadTexCode */
    public DtoAndMsg<String> loadTexCode(int idQuestion, int datasetNr, String mode, int idTestDetail, String school) {
        return c.call(new TypeReference<>() {}, null, "tex/loadTexCode", "idQuestion", idQuestion,
                "datasetNr", datasetNr, "mode", mode, "idTestDetail", idTestDetail, "school", school);
    }
}
