/*
 * Sends a category tree from the data service to a remote question service over REST. The
 * constructor reads connection settings from params, redirects a localhost target to an internal
 * question-service host and pings it. For an ExportCategoryV1, doExport first runs
 * loadCategoryFromData, which walks the tree recursively, loads each category's questions through
 * the thread's data service and sends each one at once with exportQuestion. That walk also builds
 * a CategoryExportToQuestionService tree, which exportCategory sends afterwards. The counters
 * ctQuestions and ctCategories grow during the walk and feed the message written into result.
 */
package at.letto.exportservice.service.threads;

import at.letto.export.dto.ImportExportDto;
import at.letto.export.dto.category.ExportCategoryV1;
import at.letto.export.dto.questions.ExportQuestionV1;
import at.letto.exportservice.dto.ExportStatusAndResult;
import at.letto.question.dto.importExport.CategoryExportToQuestionService;
import at.letto.question.dto.importExport.QuestionExportToQuestionService;
import at.letto.question.restclient.QuestionRestService;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.logging.EasyLeTToLogger;
import at.letto.tools.rest.DtoAndMsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Klasse für den Export der Quelle in den QuestionService
 */
public class QuestionExport {

    /**
     * The same map is also handed to every CategoryExportToQuestionService built in
     * loadCategoryFromData.
     */
    private HashMap<String,String> params;
    private ExportStatusAndResult result;
    private ExportServiceThread exportServiceThread;
    private EasyLeTToLogger easyLeTToLogger;

    // Parameter aus params
    private String school;
    private String dataserviceurl;
    private String dataserviceIdSchule;
    private String dataserviceUser;
    private String dataservicePassword;
    private String questionserviceUser;
    private String questionservicePasswort;
    private String questionserviceUrl;
    /**
     * Used only in log and result messages; the connection itself goes to fremdserverUri.
     */
    private String questionServiceUri;
    private String target;
    private String token;
    /**
     * Sent with every importQuestion and importCategory call.
     */
    private String fremdserverToken;
    private String fremdserverUri;          //Uri wo exportiert werden soll
    private String fremdserverService;      //Service am Zielserver

    // Questionservice
    private QuestionRestService questionRestService = null;

    // Statistik
    private int ctQuestions=0;
    /**
     * Both counters only increase on this instance: ctCategories counts every visited category,
     * ctQuestions only questions the remote service accepted.
     */
    private int ctCategories=0;

    /**
     * Konstruktor prüft ob QuestionService erreichbar ist
     */
    public QuestionExport(HashMap<String,String> params,
                          ExportStatusAndResult result,
                          ExportServiceThread exportServiceThread,
                          EasyLeTToLogger easyLeTToLogger) {
        this.params = params;
        this.result = result;
        this.exportServiceThread = exportServiceThread;
        this.easyLeTToLogger = easyLeTToLogger;
        // Parameter aus params auslesen
        this.school = params.get("school");
        this.dataserviceurl =	params.get("dataserviceurl");
        this.dataserviceIdSchule =	params.get("dataserviceIdSchule");
        this.dataserviceUser =	params.get("dataserviceUser");
        this.dataservicePassword =	params.get("dataservicePassword");
        this.questionserviceUser =	params.get("questionserviceUser");
        this.questionservicePasswort =	params.get("questionservicePassword");
        this.questionserviceUrl = params.get("questionserviceurl");
        this.questionServiceUri = params.get("question_service_uri");
        this.target = params.get("target");
        this.token = params.get("token");
        this.fremdserverToken = params.get("fremdserverToken");
        // fremdserverUri and fremdserverService must be present in params, because both are
        // dereferenced below without a null check.
        this.fremdserverUri = params.get("fremdserverUri");
        this.fremdserverService = params.get("fremdserverService");

        // localhost wird auf die interne Adresse des Question-Service umgelegt
        if (fremdserverUri.contains("localhost")){
            // startsWith also matches any name that merely begins with question.
            if (fremdserverService.startsWith("question")) this.fremdserverUri="http://letto-question.nw-letto:8102"; 		//MASTER
            else {
                this.fremdserverUri="http://letto-question-"+this.fremdserverService+".nw-letto:8102"; //SLAVE
                // The original service name is used in the host first, then replaced by question
                // for the client.
                this.fremdserverService="question";
            }
        }

        // The ping result is only logged, so construction succeeds even when the service cannot be
        // reached.
        questionRestService = new QuestionRestService(fremdserverUri, fremdserverService, questionserviceUser, questionservicePasswort);
        if (questionRestService.ping()) easyLeTToLogger.logMessage("Question-Service "+ questionServiceUri + " connected!");
        else easyLeTToLogger.logMessage("Question-Service "+ questionServiceUri + " not connected!");

    }

    /**
     * A URL containing localhost or equal to the login-service address maps to the internal
     * question-service address; any other value is returned unchanged; ip must not be null.
     */
    public String correctQuestionServiceIp(String ip) {
        return (ip.contains("localhost")||ip.equals("http://letto-login.nw-letto:8095"))?
                "http://letto-question.nw-letto:8102" : ip;
    }

    public void doExport(ImportExportDto exportDto) {
        if (exportDto instanceof ExportCategoryV1 category) {
            // Questions are already sent during this load, so if exportCategory then fails they
            // stay imported.
            CategoryExportToQuestionService exportCategory = loadCategoryFromData(category);
            try {
                exportCategory(exportCategory);
                // Example: 5 questions in 2 categories gives "5 question from 2 categories
                // exported to " followed by questionServiceUri.
                result.getExportResultDto().setMsg(ctQuestions + " question from "+ctCategories+" categories exported to " + questionServiceUri);
                result.getExportResultDto().setResult("OK");
            } catch (Exception e) {
                // Any exception, including a token failure, gives FAIL with a generic message; the
                // exception text is not kept.
                result.getExportResultDto().setMsg("Export error ");
                result.getExportResultDto().setResult("FAIL");
            }
        } else if (exportDto instanceof ExportQuestionV1) {
            String msg = "ExportQuestionV1 is not supported to export!";
            easyLeTToLogger.logMessageCritical(msg);
            result.getExportResultDto().setMsg(msg);
            result.getExportResultDto().setResult("FAIL");
        } else {
            // exportDto must not be null here, since getClass is called on it.
            String msg = exportDto.getClass() + " is not supported to export!";
            easyLeTToLogger.logMessageCritical(msg);
            result.getExportResultDto().setMsg(msg);
            result.getExportResultDto().setResult("FAIL");
        }
    }

    private CategoryExportToQuestionService loadCategoryFromData(ExportCategoryV1 cat) {
        this.ctCategories++;
        List<CategoryExportToQuestionService> categories = new ArrayList<>();
        List<QuestionExportToQuestionService> questions =  new ArrayList<>();
        // The two lists are passed empty and filled afterwards with accepted questions and
        // converted subcategories.
        CategoryExportToQuestionService exportCategory = new CategoryExportToQuestionService(
                cat.getName(),params,
                categories,questions);
        easyLeTToLogger.logMessage("Loading Category "+cat.getName()+" from Dataservice!");
        // Questions are loaded by category id, while the subcategory structure comes from cat
        // itself.
        DtoAndMsg<ExportCategoryV1> dto = exportServiceThread.getDataService().export.loadCategoryQuestions(cat.getId());
        if (dto.checkOk()) {
            int qct=0;
            ExportCategoryV1 lc = dto.getData();
            for (ExportQuestionV1 q : lc.getQuestions()) {
                // loadImages runs on each question before the blocked check and the send.
                exportServiceThread.loadImages(q);
                QuestionExportToQuestionService eq = new QuestionExportToQuestionService(
                        q.getName(), q.getId(),
                        QuestionType.getType(q.getQuestionType()));
                try {
                    // A question whose comment icon is BLOCKED is skipped: not sent, not counted,
                    // not listed.
                    if (q.getQuestionComment()!=null && "BLOCKED".equals(q.getQuestionComment().getIcon())) continue;
                    exportQuestion(q);
                    // Counting and listing happen only after exportQuestion returns without
                    // throwing.
                    this.ctQuestions++;
                    qct++;
                    questions.add(eq);
                    easyLeTToLogger.logMessage("Question exported: "+q.getName());
                } catch (Exception e) {
                    // A failed question is reported through exportServiceThread.error, and the
                    // loop continues with the next one.
                    exportServiceThread.error("Question "+q.getName()+" cannot be exported: "+e.getMessage());
                }
            }
            easyLeTToLogger.logMessage("Loaded "+qct+" questions fom category "+cat.getName()+" from Dataservice! ");
        } else {
            easyLeTToLogger.logMessage("Failure while loading questions from category "+cat.getName()+" from Dataservice!");
        }
        // Recursion runs even when this category's questions failed to load.
        for(int i = 0; i< cat.getCategories().size(); i++) {
            ExportCategoryV1 c = cat.getCategories().get(i);
            try {
                CategoryExportToQuestionService ec = loadCategoryFromData(c);
                categories.add(ec);
            } catch (Exception e) {
                // A failing subcategory is reported and left out of categories; its siblings are
                // still processed.
                exportServiceThread.error("Category "+c.getName()+" cannot be exported: "+e.getMessage());
            }
        }
        return exportCategory;
    }

    public void exportQuestion(ExportQuestionV1  q) {
        DtoAndMsg<String> ret = questionRestService.importQuestion(q,this.fremdserverToken);
        // A null response is treated as a token failure; a response that is not OK logs its
        // message and throws it, and loadCategoryFromData catches that per question.
        if(ret == null)
        {
            easyLeTToLogger.logMessage("Token failure");
            throw new RuntimeException("Token failure");
        } else
        {
            if(!ret.checkOk()) {
                easyLeTToLogger.logMessage(ret.getMsg().getMeldung());
                throw new RuntimeException(ret.getMsg().getMeldung());
            }
        }
    }

    public void exportCategory(CategoryExportToQuestionService cat) {
        DtoAndMsg<String> ret = questionRestService.importCategory(cat,this.fremdserverToken);
        // Same checks as exportQuestion; the exception reaches doExport, which sets FAIL.
        if(ret == null)
        {
            easyLeTToLogger.logMessage("Token failure");
            throw new RuntimeException("Token failure");
        } else
        {
            if(!ret.checkOk()) {
                easyLeTToLogger.logMessage(ret.getMsg().getMeldung());
                throw new RuntimeException(ret.getMsg().getMeldung());
            }
        }
    }
}
