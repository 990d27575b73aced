/*
 * Runs one import job as a background bash command thread and tracks its progress in a shared
 * status record. The constructor registers that record under the transfer ID and persists it, so
 * the job can be queried at once. task() calls doImport, which finds the input file from a stored
 * path, inline text, base64 or a URL. doImport parses the file as XML or JSON according to the
 * mode, then writes it to a JSON file, pushes it to a data service, or leaves it in the result.
 * Failures go through error(), which throws. task() catches that, marks OK or ERROR, saves the
 * record and may post the transfer ID to a backlink.
 */
package at.letto.exportservice.service.threads;

import at.letto.basespringboot.cmd.CmdThread;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.export.dto.FileTransferDto;
import at.letto.export.dto.ImportDto;
import at.letto.export.dto.ImportExportDto;
import at.letto.export.dto.ImportResultDto;
import at.letto.export.dto.category.ExportCategoryV1;
import at.letto.export.dto.questions.ExportQuestionV1;
import at.letto.exportservice.dto.ImportMode;
import at.letto.exportservice.dto.ImportParams;
import at.letto.exportservice.dto.ImportStatusAndResult;
import at.letto.exportservice.service.CmdService;
import at.letto.exportservice.service.ExportImportService;
import at.letto.exportservice.xml.XMLconfig;
import at.letto.exportservice.xml.XMLfile;
import at.letto.tools.Cmd;
import at.letto.tools.Datum;
import at.letto.tools.ENCRYPT;
import at.letto.tools.JSON;
import at.letto.tools.WebGet;
import at.letto.tools.rest.DtoAndMsg;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.web.client.RestTemplate;

public class ImportServiceThread extends CmdThread {

    public static final Logger LOGGER = LoggerFactory.getLogger(ImportServiceThread.class);

    public final ImportDto importDto;
    public final String transferID; // ID von exportService, uder welche der Status immer wieder abgefragt oder abgebrochen werden kann
    public final HashMap<String, String> params;
    public final List<String> importClasses;
    public final ExportImportService exportImportService;
    public final CmdService cmdService;
    /**
     * Status and result object that is visible through the service's map while the thread runs;
     * everything the caller sees about this import is written here.
     */
    public final ImportStatusAndResult result;
    /**
     * Set together with haserror by error() before it throws, so task() can tell a failure that
     * was already described from an unexpected exception.
     */
    private String errormsg = "";
    private boolean haserror = false;
    private ImportParams importParams = new ImportParams();
    private String backlink;
    private boolean jsonfile;
    private String validString;
    /**
     * Amount added to Datum.nowDateInteger() to give the result's expiry; doImport replaces it
     * with the value parsed from the "valid" parameter, keeping this default as the fallback.
     */
    private long valid = 3600;  // Default-Vorgabe für gültigkeitsdauer

    public ImportServiceThread(ExportImportService exportImportService, ImportDto importDto, String transferID, HashMap<String, String> params, List<String> importClasses) {
        super(exportImportService.cmdService.getRootPath(), exportImportService.cmdService.getCmdCharset(), CmdThread.CmdMode.BASH);
        this.importDto = importDto;
        this.transferID = transferID;
        this.params = params;
        this.importClasses = importClasses;
        this.cmdService = exportImportService.cmdService;
        this.exportImportService = exportImportService;
        // The record is created and put into the map before the thread starts, so a status query
        // for transferID already finds an entry.
        result = new ImportStatusAndResult(transferID, this);
        exportImportService.importStatusAndResultHashMap.put(transferID, result);
        importParams.setExportImportService(exportImportService);
        saveData();
    }

    /**
     * Stores the message and aborts by throwing, so no code after a call to error() runs; task()
     * catches the exception and reports the stored message.
     */
    public void error(String msg) {
        errormsg = msg;
        haserror = true;
        // Exception werfen dass dieser Thread abgebrochen wird:
        throw new RuntimeException(msg);
    }

    @Override
    public void task() {
        LOGGER.info("Start Import THREAD " + transferID);
        try {
            // Import durchführen:
            doImport();
        } catch (RuntimeException ex) {
            // An exception raised by error() carries a message that is already stored, so only
            // other runtime exceptions get a new message here.
            if (haserror == true) {
                // Fehler wurde bereits eingetragen und Thread durch Exception abgebrochen
            } else {
                // errorhandling
                haserror = true;
                errormsg = ("RuntimeException " + ex.getMessage());
            }
        } catch (Exception ex) {
            // errorhandling
            haserror = true;
            errormsg = ex.getClass().getName() + " " + ex.getMessage();
        } catch (Error er) {
            // errorhandling
            haserror = true;
            errormsg = er.getClass().getName() + " " + er.getMessage();
        }
        if (haserror) {
            htmlErr(errormsg);
            result.getImportResultDto().setResult("ERROR");
            result.getImportResultDto().setMsg(errormsg);
            LOGGER.error("Import(" + transferID + ") error : " + errormsg);
        } else {
            result.getImportResultDto().setResult("OK");
        }
        // The expiry is recomputed after the work is done, so the validity period counts from the
        // end of the import, not from its start.
        result.getImportResultDto().setValidToLong(Datum.nowDateInteger() + valid);
        result.finish();
        saveData();
        // The caller is notified only when a backlink was given and the result still allows it;
        // the body of the POST is just the transfer ID.
        if (backlink.length() > 0 && result.isBacklinkActive()) {
            // RestService zurückmelden dass der Import abgeschlossen ist:
            RestTemplate restTemplate = new RestTemplate();
            final HttpEntity<String> request = new HttpEntity<>(transferID);
            try {
                restTemplate.postForObject(backlink, request, String.class);
            } catch (Exception ex) {
                // A failed notification is only logged and does not change the import result,
                // which is already finished and saved.
                LOGGER.error("Backlink " + backlink + " not reachable!");
            }
        }
        // Cleared after the attempt whether or not the POST succeeded.
        result.setBacklinkActive(false);
    }

    public void saveData() {
        exportImportService.saveImportData(transferID, result, this);
    }

    /**
     * diese Funktion liefert einen leeren String, wenn das Suchmuster nicht vorhanden ist
     *
     * @param param - der Index der gesucht werden soll
     * @return der String, der mit dem Index gespeichert worden ist
     */
    private String getParam(String param) {
        // Missing keys and keys mapped to null both give "", so callers can call trim() and
        // equalsIgnoreCase() without null checks.
        String result = "";
        if (params.containsKey(param)) result = params.get(param);
        if (result == null) result = "";
        return result;
    }

    private static boolean isInsideFolder(File base, File file) {
        try {
            // Canonical paths resolve ".." and symbolic links before the prefix test. Appending
            // the separator stops a sibling such as "/opt/letto/docker/storage2/x" from matching
            // the base "/opt/letto/docker/storage". An IOException counts as "outside".
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) basePath += File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**********************************************************************************************
     * <b>doImport()</b><br>
     * diese Funktion erledigt den Import der Datei
     *
     **********************************************************************************************/
    private void doImport() {
        // Allgemeine Importparameter setzen:
        importParams.setKey(getParam("key").trim());
        backlink = getParam("backlink").trim();
        validString = getParam("valid").trim();
        jsonfile = getParam("jsonfile").trim().equalsIgnoreCase("true");
        // An empty or unparsable "valid" parameter leaves the current default in place, since the
        // default is passed in.
        valid = ExportImportService.parseValidString(valid, validString);
        result.getImportResultDto().setValidToLong(Datum.nowDateInteger() + valid);
        importParams.setBase64(getParam("base64").trim().equalsIgnoreCase("true"));
        importParams.setImportMode(ImportMode.parse(getParam("mode")));
        ImportResultDto importResultDto = result.getImportResultDto();
        importResultDto.setMsg("Load Importfile");
        File file;
        FileTransferDto f = importDto.getFile();
        // The stored path is used only if the file exists and stays inside the storage root; a
        // path like "../x" that resolves outside the root falls through to the transfer folder.
        file = new File("/opt/letto/docker/storage/" + f.getFilePath());
        if (! file.exists() || ! isInsideFolder(new File("/opt/letto/docker/storage/"), file)) {
            switch (importParams.getImportMode()) {
                // The fallback name depends on the mode; AUTO and any other mode use the .txt
                // name.
                case LTO: file = new File("/opt/letto/docker/storage/export/import/" + transferID + "/importdata.lto"); break;
                case MOODLEXML: file = new File("/opt/letto/docker/storage/export/import/" + transferID + "/importdata.xml"); break;
                case JSON: file = new File("/opt/letto/docker/storage/export/import/" + transferID + "/importdata.json"); break;
                default: file = new File("/opt/letto/docker/storage/export/import/" + transferID + "/importdata.txt");
            }
            // Deleting first ensures a file left over from an earlier run of the same transfer ID
            // cannot stand in for this upload.
            file.delete();
            // Inline text wins over base64 content. If base64 decoding or writing fails, the
            // exception is ignored and the file stays absent, so the URL download below is tried
            // next.
            if (f.getContent() != null && f.getContent().length() > 0) {
                Cmd.writefile(f.getContent(), file);
            } else if (f.getBase64Content() != null && f.getBase64Content().length() > 0) {
                try {
                    Cmd.writefile(ENCRYPT.base64DecodeString(f.getBase64Content()), file);
                } catch (IOException e) {
                }

            }
        }
        // The URL is fetched only when neither a stored path nor inline content produced a file.
        if (! file.exists()) {
            if (f.getUrl() != null && f.getUrl().length() > 0) {
                WebGet.readFileFromURL(f.getUrl(), file);
            }
        }
        if (! file.exists()) {
            error("Daten könne nicht importiert werden da keine Daten vorhanden sind!");
        }
        f.setFile(file);

        ImportExportDto data = null;
        // In AUTO mode an XML parse failure is swallowed, so data stays null and the JSON branch
        // below gets its turn; in LTO or MOODLEXML mode the failure ends the import.
        if (importParams.getImportMode() == ImportMode.LTO || importParams.getImportMode() == ImportMode.MOODLEXML || importParams.getImportMode() == ImportMode.AUTO) {
            // nach LTO-Datei unterscheiden
            XMLconfig xmlconfig = new XMLconfig();
            try {
                data = XMLfile.loadXML(file, xmlconfig, importParams);
            } catch (Exception e) {
                if (importParams.getImportMode() != ImportMode.AUTO) error(e.getMessage());
            }
        }
        if (data == null && (importParams.getImportMode() == ImportMode.JSON || importParams.getImportMode() == ImportMode.AUTO)) {
            try {
                data = JSON.jsonToObj(file, ImportExportDto.class);
            } catch (Exception e) {
                error("Die Datei hat ein ungültiges Format!");
            }
        }
        // Becomes true only after a data service save completes without error(). It then keeps the
        // parsed data out of the result and keeps the "imported ... ID" message from being
        // overwritten.
        boolean dataserviceimportok = false;
        if (data != null) {
            importResultDto.setMsg("Save Data");
            // Reduces the parsed data to the class versions in importClasses before it is written
            // or sent anywhere.
            data = data.downgrade(importClasses);
            String dataServiceUrl = getParam("dataserviceurl").trim();
            // The JSON file goes into the transfer's own folder and is handed back through the
            // generated file field instead of the data itself.
            if (jsonfile) {
                // Daten als JSON ausgeben
                File output = new File("/opt/letto/docker/storage/export/import/"+transferID+"/data.json");
                try {
                    JSON.objToJson(data, output);
                } catch (Exception ex) {
                    error("JSON-Zieldatei kann nicht geschrieben werden!");
                }
                importResultDto.setGeneratedFile(FileTransferDto.generate(output));
            }
            if (dataServiceUrl.length() > 0) {
                // Daten im data.Service einspielen:
                int idSchule = 0;
                try {
                    idSchule = Integer.parseInt(getParam("dataserviceIdSchule").trim());
                } catch (Exception ex) {
                }
                String school = getParam("dataserviceSchool").trim();
                String user = getParam("dataserviceUser").trim();
                String password = getParam("dataservicePassword").trim();
                // As the saveCategory comment states, 0 stands for the root category; this is also
                // the fallback for a missing or bad "idcategory" value.
                int idCategory = 0;
                try {
                    idCategory = Integer.parseInt(getParam("idcategory").trim());
                } catch (Exception ex) {
                }

                // Lowercased so that the "self" and "none" tests in saveCategory ignore case.
                String importcategory = getParam("importcategory").trim().toLowerCase();
                String importquestion = getParam("importquestion").trim().toLowerCase();

                RestLettoDataService dataService = new RestLettoDataService(dataServiceUrl, user, password, idSchule, school);
                if (dataService == null) error("Dataservice kann nicht verbunden werden!!");

                if (data instanceof ExportCategoryV1) {
                    // data als Category speichern
                    final int idCat = saveCategory(dataService, (ExportCategoryV1) data, idCategory, importcategory, importquestion);
                    result.getImportResultDto().setMsg("imported Category ID:"+idCat);
                } else if (data instanceof ExportQuestionV1) {
                    // data als Frage speichern
                    DtoAndMsg<Integer> dto = dataService.export.saveQuestion(idCategory, importquestion, (ExportQuestionV1) data);
                    // A failed save aborts the whole import through error(), so
                    // dataserviceimportok is never set.
                    if (!dto.checkOk()) error("cannot import data into database!");
                    result.getImportResultDto().setMsg("imported Question ID:"+dto.getData());
                } else {
                    error("Direkter data-service Zugriff ist noch nicht implementiert!");
                }
                dataserviceimportok = true;
            }
            // The parsed data is returned in the result only when it went neither to a JSON file
            // nor to the data service.
            if (! jsonfile && ! dataserviceimportok) {
                importResultDto.setImportDto(data);
            }
        }
        if (!dataserviceimportok) importResultDto.setMsg("Finished");
        result.getImportResultDto().setValidToLong(Datum.nowDateInteger() + valid);
    }

    /**
     * Diese Funktion speichert eine Kategorie samt Subkategorien im Data-Service.
     * @param dataService - die Kategorie wird hier gespeichert
     * @param category - hier sind die zu speicherden Daten enthalten
     * @param idCategory - das ist die ID der Oberkategorie, in der der Baum eingehängt werden soll (0: root-Kategorie)
     * @return ID der erzeugten/veränderten Kategorie
     */
    private int saveCategory(RestLettoDataService dataService, final ExportCategoryV1 category, int idCategory,
                             final String importcategory, final String importquestion) {
        // "self" and "none" both pass false to the service; any other value, including "", passes
        // true.
        boolean sc = !(importcategory.equals("self") || importcategory.equals("none"));
        DtoAndMsg<Integer> dto = dataService.export.saveCategory(idCategory, sc, importquestion, category);
        if (dto.checkOk()) {
            idCategory = dto.getData();
            for (ExportCategoryV1 c:category.getCategories()) {
                // alle Subkategorien einsetzen
                saveCategory(dataService, c, idCategory, importcategory.equals("self") ? "root"  : importcategory, importquestion);
            }

        } else {
            // error() throws, so this stops the recursion and the whole import at the first
            // category the service rejects.
            error("cannot import data into database! " + dto.getMsg().getMeldung());
        }
        // On success this is the ID returned by the service for this category, not the parent ID
        // passed in.
        return idCategory;
    }

}
