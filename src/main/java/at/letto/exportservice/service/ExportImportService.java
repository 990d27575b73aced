/*
 * Runs export and import jobs keyed by a transferID, each on its own thread and tracked in one of
 * two concurrent maps of status-and-result objects. exportData and importData read a "cmd"
 * parameter to start, fetch, delete or, for imports, continue a job, first checking that the
 * transferID names a subdirectory of the export or import folder. Each job's status.json and HTML
 * thread log are saved under that subdirectory, and loadExportImportData rebuilds the maps from
 * those files after a restart. deleteStoppedThreads and deleteOutdatedData detach finished threads
 * and drop expired jobs together with their files.
 */
package at.letto.exportservice.service;

import at.letto.basespringboot.cmd.CmdThread;
import at.letto.export.dto.ExportResultDto;
import at.letto.export.dto.ImportDto;
import at.letto.export.dto.ImportExportDto;
import at.letto.export.dto.ImportResultDto;
import at.letto.export.dto.api.InfoResultDto;
import at.letto.export.restclient.ExportService;
import at.letto.export.restclient.RestExportService;
import at.letto.exportservice.config.MicroServiceConfiguration;
import at.letto.exportservice.dto.ExportStatusAndResult;
import at.letto.exportservice.dto.ImportStatusAndResult;
import at.letto.exportservice.service.threads.CsvService;
import at.letto.exportservice.service.threads.ExportServiceThread;
import at.letto.exportservice.service.threads.ImportServiceThread;
import at.letto.exportservice.service.threads.LtoFiles;
import at.letto.exportservice.service.threads.MoodleXMLFiles;
import at.letto.exportservice.service.threads.TexService;
import at.letto.question.restclient.QuestionRestService;
import at.letto.tools.Cmd;
import at.letto.tools.Datum;
import at.letto.tools.JSON;
import at.letto.tools.ServerStatus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 *   des ExportImportService übernimmt das Exportieren und Importieren der Daten
 *
 */

@Service
public class ExportImportService implements ExportService {


    public static final Logger LOGGER = LoggerFactory.getLogger(ExportImportService.class);

    /**
     * Root of the per-transfer export folders: a job's files live in EXPORT_FILE_PATH/transferID,
     * holding status.json and threadinfo.html; the import root below follows the same layout.
     */
    public static final String EXPORT_FILE_PATH="/opt/letto/docker/storage/export/export";
    public static final String IMPORT_FILE_PATH="/opt/letto/docker/storage/export/import";

    public static final String STORAGE_PATH="/opt/letto/docker/storage";

    /*
        Aufräumen:
        -deleteExportData(String transferID)
        -deleteImportData(String transferID)
        -deleteOutdatedData()
     */



    // -------------------------------------------------------------------------------------------------------
    // ExportService-Daten
    // -------------------------------------------------------------------------------------------------------


    @Autowired
    public MicroServiceConfiguration microServiceConfiguration;

    /**
     * Starts the job threads with a wait time, removes them again, and deletes transfer
     * directories.
     */
    @Autowired
    public CmdService cmdService;

    @Autowired
    public LocalImageService imageService;

    @Autowired
    public LtoFiles ltoFiles;

    @Autowired
    public MoodleXMLFiles moodleXMLFiles;

    @Autowired
    public CsvService csvService;

    @Autowired
    public TexService texService;

    // --------------------------------------------------------------------------------------------
    // LOKALE DATEN
    // --------------------------------------------------------------------------------------------

    public static final long WAIT_TIME_MS = 1000;

    /**
     * Export jobs keyed by transferID, written by the cmd handlers, the startup loader and the
     * cleanup passes, and read right after a thread start to fetch its result; being a
     * ConcurrentHashMap lets the cleanup loops delete entries while iterating its key set.
     */
    public ConcurrentHashMap<String, ExportStatusAndResult> exportStatusAndResultHashMap =
            new ConcurrentHashMap<String, ExportStatusAndResult>();

    /**
     * Import counterpart of the export map, with the same keys and the same lifecycle.
     */
    public ConcurrentHashMap<String, ImportStatusAndResult> importStatusAndResultHashMap =
            new ConcurrentHashMap<String, ImportStatusAndResult>();

    // --------------------------------------------------------------------------------------------
    // Exportieren und Importieren -> Threads
    // --------------------------------------------------------------------------------------------


    private ExportResultDto startExportThread(ImportExportDto exportDto, String transferID, HashMap<String,String> params) {
        // neuen Export starten
        ExportServiceThread thread = new ExportServiceThread(this,exportDto,transferID,params);
        // The thread is started before the wait time is chosen: WAIT_TIME_MS (1 s) by default,
        // 60000 ms when synchron equals "true" ignoring case, or synchrontimeout if it parses as a
        // long. Example: synchron=TRUE with synchrontimeout=5000 gives 5000; synchrontimeout=abc
        // keeps 60000; without synchron the wait is 1000.
        thread.start();
        long timeout = WAIT_TIME_MS;
        if (params.containsKey("synchron") && (params.get("synchron").equalsIgnoreCase("true"))) {
            timeout = 60000L; // 1 Minute warten
            if (params.containsKey("synchrontimeout") && (params.get("synchrontimeout").trim().length()>0)) {
                try {
                    timeout = Long.parseLong(params.get("synchrontimeout"));
                } catch (Exception e){}
            }
        }
        // jetzt auf Ergebnis warten
        cmdService.addThread(thread,timeout);
        // The entry for transferID is expected to be in the map once addThread returns; a finish
        // time of 0 means the job is still running, so its backlink flag is set and the current,
        // possibly partial, result is returned.
        ExportStatusAndResult result = exportStatusAndResultHashMap.get(transferID);
        if (result.getFinishTimeMillis()==0) result.setBacklinkActive(true);
        return result.getExportResultDto();
    }

    private ImportResultDto startImportThread(ImportDto importDto, String transferID, HashMap<String,String> params, List<String> importClasses) {
        // neuen Import starten
        ImportServiceThread thread = new ImportServiceThread(this,importDto,transferID,params,importClasses);
        // Same sequence as the export start: start the thread, pick the wait from synchron and
        // synchrontimeout, wait, then read the import entry.
        thread.start();
        long timeout = WAIT_TIME_MS;
        if (params.containsKey("synchron") && (params.get("synchron").equalsIgnoreCase("true"))) {
            timeout = 60000L; // 1 Minute warten
            if (params.containsKey("synchrontimeout") && (params.get("synchrontimeout").trim().length()>0)) {
                try {
                    timeout = Long.parseLong(params.get("synchrontimeout"));
                } catch (Exception e){}
            }
        }
        // jetzt auf Ergebnis warten
        cmdService.addThread(thread,timeout);
        // A zero finish time marks the import as unfinished, so backlink is activated before the
        // intermediate result is returned.
        ImportStatusAndResult result = importStatusAndResultHashMap.get(transferID);
        if (result.getFinishTimeMillis()==0) result.setBacklinkActive(true);
        return result.getImportResultDto();
    }

    // --------------------------------------------------------------------------------------------
    // Exportieren und Importieren -> Daten
    // --------------------------------------------------------------------------------------------

    @Override
    public ExportResultDto exportData(ImportExportDto exportDto, String transferID, HashMap<String,String> params) {
        // A missing or empty cmd means "default"; other values are lowercased, so "NEW" and "new"
        // reach the same case.
        String cmd = params.get("cmd");
        if (cmd==null || cmd.length()==0) cmd = "default";
        else cmd = cmd.toLowerCase();

        LOGGER.info("Export("+cmd+", transferID="+transferID+")");

        // The ID is checked before any command, so even get or delete with a path-like ID such as
        // ../x returns ERROR instead of NOTFOUND.
        if (!isTransferPath(EXPORT_FILE_PATH, transferID))
            return new ExportResultDto("ERROR","transferID not valid!");

        // new restarts, get only reads, delete removes, default reuses a stored job or starts one;
        // any other command gives an ERROR result naming it.
        switch (cmd) {
            case "new":
                //Neuen Export starten
                if (exportStatusAndResultHashMap.containsKey(transferID)) deleteExportData(transferID);
                return startExportThread(exportDto,transferID,params);
            case "get" :
                // Export existiert schon, nur Ergebnis holen
                if (exportStatusAndResultHashMap.containsKey(transferID)) {
                    ExportStatusAndResult result = exportStatusAndResultHashMap.get(transferID);
                    return result.getExportResultDto();
                } else {
                    // An unknown ID yields a result whose result field is NOTFOUND rather than an
                    // ERROR.
                    ExportResultDto result = new ExportResultDto();
                    result.setResult("NOTFOUND");
                    return result;
                }
            case "delete"  :
                // Export löschen
                if (exportStatusAndResultHashMap.containsKey(transferID)) {
                    deleteExportData(transferID);
                    return new ExportResultDto("DELETED");
                } else {
                    ExportResultDto result = new ExportResultDto();
                    result.setResult("NOTFOUND");
                    return result;
                }
            case "default":
                // Export existiert schon, ansonsten neuen Export starten
                if (exportStatusAndResultHashMap.containsKey(transferID)) {
                    ExportStatusAndResult result = exportStatusAndResultHashMap.get(transferID);
                    return result.getExportResultDto();
                } else {
                    return startExportThread(exportDto,transferID,params);
                }
            default:
                return new ExportResultDto("ERROR","Command cmd="+cmd+" not found!");
        }
    }

    @Override
    public ImportResultDto importData(ImportDto importDto, String transferID, HashMap<String,String> params, List<String> importClasses) {
        String cmd = params.get("cmd");
        if (cmd==null || cmd.length()==0) cmd = "default";
        else cmd = cmd.toLowerCase();

        LOGGER.info("Export("+cmd+", transferID="+transferID+")");

        // Same cmd parsing as exportData, but the ID is checked against the import folder.
        if (!isTransferPath(IMPORT_FILE_PATH, transferID))
            return new ImportResultDto("ERROR","transferID not valid!");

        switch (cmd) {
            case "new":
                // Import Starten
                if (importStatusAndResultHashMap.containsKey(transferID)) deleteImportData(transferID);
                return startImportThread(importDto,transferID, params, importClasses);
            case "get" :
                // Import existiert schon, nur Ergebnis holen
                if (importStatusAndResultHashMap.containsKey(transferID)) {
                    ImportStatusAndResult result = importStatusAndResultHashMap.get(transferID);
                    return result.getImportResultDto();
                } else {
                    ImportResultDto result = new ImportResultDto();
                    result.setResult("NOTFOUND");
                    return result;
                }
            case "delete"  :
                // Import löschen
                if (importStatusAndResultHashMap.containsKey(transferID)) {
                    deleteImportData(transferID);
                    return new ImportResultDto("DELETED");
                } else {
                    ImportResultDto result = new ImportResultDto();
                    result.setResult("NOTFOUND");
                    return result;
                }
            case "default":
                // Import existiert schon, ansonsten neuen Import starten
                if (importStatusAndResultHashMap.containsKey(transferID)) {
                    ImportStatusAndResult result = importStatusAndResultHashMap.get(transferID);
                    return result.getImportResultDto();
                } else {
                    return startImportThread(importDto,transferID, params, importClasses);
                }
            // continue is accepted only for a stored import whose result is SELECT; it starts
            // another thread for the same ID with the new importDto, params and importClasses
            // without deleting the stored entry. Any other result string, or an unknown ID, gives
            // an ERROR result.
            case "continue":
                // Import existert und ist im SELECT-Mode
                if (importStatusAndResultHashMap.containsKey(transferID)) {
                    ImportStatusAndResult result = importStatusAndResultHashMap.get(transferID);
                    if (result.getImportResultDto().getResult().equals("SELECT")) {
                        return startImportThread(importDto,transferID, params, importClasses);
                    } else {
                        return new ImportResultDto("ERROR","Import is not in selection mode!");
                    }
                } else {
                    return new ImportResultDto("ERROR","Import not ok or expired!");
                }
            default:
                return new ImportResultDto("ERROR","Command cmd="+cmd+" not found!");
        }
    }


    @Override
    public InfoResultDto infoData() {
        // Both lists receive the same names, one per class in RestExportService.classes, so each
        // listed class is reported as both exportable and importable; info stays empty and the
        // version is given as 1.0.
        HashMap<String, String> info = new HashMap<String, String>();
        List<String> exportClasses = new ArrayList<String>();
        List<String> importClasses = new ArrayList<String>();
        for (Class c : RestExportService.classes) {
            exportClasses.add(c.getName());
            importClasses.add(c.getName());
        }
        return new InfoResultDto(ServerStatus.getRevision(),"1.0",exportClasses,importClasses,info);
    }


    @Override
    public void deleteExportData(String transferID) {
        // An unknown ID does nothing. The thread is detached from cmdService first, then the
        // folder is deleted if the ID passes isTransferPath with any exception ignored, and the
        // map entry is removed last, so it goes even when file deletion fails.
        ExportStatusAndResult exportStatusAndResult = exportStatusAndResultHashMap.get(transferID);
        if (exportStatusAndResult != null) {
            CmdThread t = exportStatusAndResult.getThread();
            if (t != null) cmdService.removeThread(t);
            try {
                // File-Verzeichnis löschen
                if (isTransferPath(EXPORT_FILE_PATH, transferID))
                    cmdService.delete(EXPORT_FILE_PATH+"/"+transferID);
            } catch (Exception e) {}
            exportStatusAndResultHashMap.remove(transferID);
        }
    }

    @Override
    public void deleteImportData(String transferID) {
        // Import counterpart with the same order of steps: thread, folder, then map entry.
        ImportStatusAndResult importStatusAndResult = importStatusAndResultHashMap.get(transferID);
        if (importStatusAndResult!=null) {
            CmdThread t = importStatusAndResult.getThread();
            if (t != null) cmdService.removeThread(t);
            try {
                // File-Verzeichnis löschen
                if (isTransferPath(IMPORT_FILE_PATH, transferID))
                    cmdService.delete(IMPORT_FILE_PATH+"/"+transferID);
            } catch (Exception e) {}
            importStatusAndResultHashMap.remove(transferID);
        }
    }

    /**
     * Accepts only IDs that resolve strictly below base after normalization. With base /b: "abc"
     * gives /b/abc, true; "x/y" gives /b/x/y, true; "../c" normalizes to /c, false; "." gives /b
     * itself, false; "/etc" resolves to /etc, false. Null or empty IDs, and strings that cannot
     * form a path (InvalidPathException), give false.
     */
    private static boolean isTransferPath(String base, String transferID) {
        if (transferID == null || transferID.length() == 0) return false;
        try {
            Path basePath = Paths.get(base).toAbsolutePath().normalize();
            Path path = basePath.resolve(transferID).normalize();
            return path.startsWith(basePath) && !path.equals(basePath);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * Does nothing for an invalid ID. Creates the job folder if needed, writes the result as JSON
     * to status.json, which loadExportImportData reads back at startup, and writes the thread's
     * HTML output wrapped in html and body tags to threadinfo.html, ignoring a failure on that
     * file.
     */
    public void saveExportData(String transferID, ExportStatusAndResult result, ExportServiceThread t) {
        if (!isTransferPath(EXPORT_FILE_PATH, transferID)) return;
        // in Datei schreiben
        File dir = new File(EXPORT_FILE_PATH+"/"+transferID);
        dir.mkdirs();
        Cmd.writefile(JSON.objToJson(result),EXPORT_FILE_PATH+"/"+transferID+"/status.json");
        File threadInfoFile = new File(EXPORT_FILE_PATH+"/"+transferID+"/threadinfo.html");
        Vector<String> data = new Vector<String>();
        data.add("<html><body>");
        data.add(t.getHtmlOutput());
        data.add("</body></html>");
        try {
            Files.write(threadInfoFile.toPath(), data);
        } catch (IOException e) {}
    }

    /**
     * Same as saveExportData, for the import folder and import result.
     */
    public void saveImportData(String transferID, ImportStatusAndResult result, ImportServiceThread t) {
        if (!isTransferPath(IMPORT_FILE_PATH, transferID)) return;
        // in Datei schreiben
        File dir = new File(IMPORT_FILE_PATH+"/"+transferID);
        dir.mkdirs();
        Cmd.writefile(JSON.objToJson(result),IMPORT_FILE_PATH+"/"+transferID+"/status.json");
        File threadInfoFile = new File(IMPORT_FILE_PATH+"/"+transferID+"/threadinfo.html");
        Vector<String> data = new Vector<String>();
        data.add("<html><body>");
        data.add(t.getHtmlOutput());
        data.add("</body></html>");
        try {
            Files.write(threadInfoFile.toPath(), data);
        } catch (IOException e) {}
    }

    /**
     * Turns a duration text into seconds, returning oldvalid when the sum is 0 or less. Only
     * digits means seconds. Otherwise a comma goes between a letter and a following digit, every
     * run of other characters becomes a comma, and each token is summed: m/min/minute(s) 60,
     * h/hour(s) 3600, d/day(s) 86400, s/sec/second(s) 1, y/year(s) 365 days, bare digits as
     * seconds. Example: "1d2h" becomes "1d,2h", giving 86400+7200 = 93600.
     */
    public static long parseValidString(long oldvalid, String s) {
        long t=0;
        // trim runs before the try, so a null s throws instead of returning oldvalid.
        s=s.trim();
        try {
            Matcher m;
            if ((m = Pattern.compile("^[0-9]+$").matcher(s)).find()) {
                // reine Sekundenangabe
                t = Long.parseLong(s);
            }
            else {
                // x Jahre,x Tage,x Stunden,x Minuten,x Sekunden
                String sa[] = s.replaceAll("(?<=[a-zA-Z])(?=[0-9])", ",").replaceAll("[^a-zA-Z0-9]+", ",").split(",");
                // A unit set apart by a space is not joined to its number: "2 min" splits into
                // "2", counted as 2 s, and "min", which matches no pattern and adds 0. A number
                // too large for a long throws and ends the loop, keeping the sum so far.
                for (String x : sa) {
                    x = x.trim().toLowerCase();
                    if ((m = Pattern.compile("^[0-9]+$").matcher(x)).find()) t += Long.parseLong(x);
                    else if ((m = Pattern.compile("^([0-9]+)(m|min|minutes?)$").matcher(x)).find()) t += 60 * Long.parseLong(m.group(1));
                    else if ((m = Pattern.compile("^([0-9]+)(h|hours?)$").matcher(x)).find()) t += 3600 * Long.parseLong(m.group(1));
                    else if ((m = Pattern.compile("^([0-9]+)(d|days?)$").matcher(x)).find()) t += 3600*24 * Long.parseLong(m.group(1));
                    else if ((m = Pattern.compile("^([0-9]+)(s|sec|seconds?)$").matcher(x)).find()) t += Long.parseLong(m.group(1));
                    else if ((m = Pattern.compile("^([0-9]+)(y|years?)$").matcher(x)).find()) t += 3600*24*365 * Long.parseLong(m.group(1));
                }
            }
        } catch (Exception e) {}
        // For "" or "0" the sum stays 0, so oldvalid is returned unchanged.
        return (t>0)?t:oldvalid;
    }

    /**
     * Compares Datum.nowDateInteger() with each job's getValidToLong and deletes jobs whose
     * valid-to value is strictly smaller, through deleteExportData or deleteImportData so thread,
     * folder and entry all go.
     */
    public void deleteOutdatedData() {
        // veraltete Daten des Exporters löschen
        long time = Datum.nowDateInteger();
        Set<String> keys = exportStatusAndResultHashMap.keySet();
        for (String transferID : keys) {
            // The containsKey and null checks skip entries removed by another call while this loop
            // walks the live key set.
            if (exportStatusAndResultHashMap.containsKey(transferID)) {
                ExportStatusAndResult exportStatusAndResult = exportStatusAndResultHashMap.get(transferID);
                if (exportStatusAndResult != null) {
                    long valid = exportStatusAndResult.getExportResultDto().getValidToLong();
                    if (time > valid) deleteExportData(transferID);
                }
            }
        }
        keys = importStatusAndResultHashMap.keySet();
        for (String transferID : keys) {
            if (importStatusAndResultHashMap.containsKey(transferID)) {
                ImportStatusAndResult importStatusAndResult = importStatusAndResultHashMap.get(transferID);
                if (importStatusAndResult != null) {
                    long valid = importStatusAndResult.getImportResultDto().getValidToLong();
                    if (time > valid) deleteImportData(transferID);
                }
            }
        }
    }


    /**
     * Run on startup: rebuilds both maps from each subdirectory's status.json. Any subdirectory
     * without a readable status.json is deleted from disk; plain files are left alone. Threads are
     * not restarted.
     */
    public void loadExportImportData() {
        // Tool (restart) => lade alle Exporte und Importe die gewartet haben
        File f = new File(EXPORT_FILE_PATH);
        // mkdirs can fail without an exception, so existence is checked again and only logged;
        // listFiles then returns null and the loop is skipped.
        if (!f.exists()) f.mkdirs();
        if (!f.exists()) LOGGER.error("cannot create Export-Directory "+EXPORT_FILE_PATH);
        File[] allContents = f.listFiles();
        if (allContents!=null) {
            for (File file : allContents) {
                String name = file.getName();
                if (!name.equals(".") && !name.equals("..") && file.isDirectory()) {
                    // The directory name becomes the map key, matching the transferID under which
                    // saveExportData wrote status.json.
                    File fileStatus = new File(EXPORT_FILE_PATH + "/" + name + "/status.json");
                    boolean deletePath=true;
                    if (fileStatus.exists() && fileStatus.isFile()) {
                        try {
                            ExportStatusAndResult exportStatusAndResult = JSON.jsonToObj(fileStatus, ExportStatusAndResult.class);
                            exportStatusAndResultHashMap.put(name,exportStatusAndResult);
                            // deletePath is cleared only after a successful parse and put, so a
                            // folder whose status.json cannot be read as an ExportStatusAndResult
                            // is deleted.
                            deletePath=false;
                        } catch (Exception e){}
                    }
                    if (deletePath) cmdService.delete(EXPORT_FILE_PATH+"/"+name);
                }
            }
        }
        // Same pass for the import folder, filling the import map.
        f = new File(IMPORT_FILE_PATH);
        if (!f.exists()) f.mkdirs();
        if (!f.exists()) LOGGER.error("cannot create Import-Directory "+IMPORT_FILE_PATH);
        allContents = f.listFiles();
        if (allContents != null) {
            for (File file : allContents) {
                String name = file.getName();
                if (!name.equals(".") && !name.equals("..") && file.isDirectory()) {
                    File fileStatus = new File(IMPORT_FILE_PATH + "/" + name + "/status.json");
                    boolean deletePath=true;
                    if (fileStatus.exists() && fileStatus.isFile()) {
                        try {
                            ImportStatusAndResult importStatusAndResult = JSON.jsonToObj(fileStatus, ImportStatusAndResult.class);
                            importStatusAndResultHashMap.put(name,importStatusAndResult);
                            deletePath=false;
                        } catch (Exception e){}
                    }
                    if (deletePath) cmdService.delete(IMPORT_FILE_PATH+"/"+name);
                }
            }
        }
    }

    /**
     * Only threads reporting isFinished are handled: the reference on the status object is cleared
     * and the thread removed from cmdService, while the map entry and its folder stay, so results
     * can still be fetched with get.
     */
    public void deleteStoppedThreads() {
        // bereits beendete Threads in den HashMaps entfernen
        Set<String> keys = exportStatusAndResultHashMap.keySet();
        for (String transferID : keys) {
            if (exportStatusAndResultHashMap.containsKey(transferID)) {
                ExportStatusAndResult exportStatusAndResult = exportStatusAndResultHashMap.get(transferID);
                if (exportStatusAndResult != null) {
                    CmdThread t = exportStatusAndResult.getThread();
                    if (t!=null && t.isFinished()){
                        exportStatusAndResult.setThread(null);
                        cmdService.removeThread(t);
                    }
                }
            }
        }
        // Same pass over the import jobs.
        keys = importStatusAndResultHashMap.keySet();
        for (String transferID : keys) {
            if (importStatusAndResultHashMap.containsKey(transferID)) {
                ImportStatusAndResult importStatusAndResult = importStatusAndResultHashMap.get(transferID);
                if (importStatusAndResult != null) {
                    CmdThread t = importStatusAndResult.getThread();
                    if (t!=null && t.isFinished()){
                        importStatusAndResult.setThread(null);
                        cmdService.removeThread(t);
                    }
                }
            }
        }
    }

    /**
     * Builds a new QuestionRestService on each call with a fixed service address, the user "user"
     * and the configured password; any exception during construction is swallowed and null is
     * returned.
     */
    public QuestionRestService getQuestionRestService() {
        QuestionRestService qs = null;
        try {
            String qsURI = "http://letto-question.nw-letto:8102";
            String qsUser = "user";
            String qsPwd = microServiceConfiguration.getUserUserPassword();
            qs = new QuestionRestService(qsURI, qsUser, qsPwd);
        } catch (Exception e) {}
        return qs;
    }





}
