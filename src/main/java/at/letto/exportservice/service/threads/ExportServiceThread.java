/*
 * Runs one export job as a background command thread and reports its progress and outcome through
 * a shared status object registered under the transfer ID. The task first reads the request
 * parameters. It then enriches the incoming DTO with data fetched from the data, edit and question
 * REST services, and stages each referenced image or file into a per-transfer directory. Last, it
 * dispatches on the "target" parameter to a writer: LTO, Moodle XML, JSON, CSV, TeX/PDF, a
 * question-service export or one of two test routines. Failures go through error(), which records
 * the message and throws, so task() can mark the result as ERROR, finish and persist it, and
 * optionally notify a backlink URL. The image helpers read fields that doExport sets, so they only
 * work after doExport has parsed the parameters.
 */
package at.letto.exportservice.service.threads;

import at.letto.basespringboot.cmd.CmdThread;
import at.letto.basespringboot.config.BaseLoggingConfiguration;
import at.letto.data.dto.beurteilung.AlleBeurteilungenDTO;
import at.letto.data.dto.beurteilung.KlassenBeurteilungDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.tests.FragenGruppierung;
import at.letto.data.dto.tests.TestBereichDto;
import at.letto.data.dto.tests.TestFrageDto;
import at.letto.data.dto.tests.TestGruppeDto;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.edit.dto.testresult.DetailResultlDto;
import at.letto.edit.dto.testresult.TestGruppeResultsDto;
import at.letto.edit.dto.testresult.TestResultsDto;
import at.letto.edit.dto.testresult.VersuchResultDto;
import at.letto.edit.restclient.EditService;
import at.letto.export.dto.ExportIdV1;
import at.letto.export.dto.FileTransferDto;
import at.letto.export.dto.ImportExportDto;
import at.letto.export.dto.category.ExportCategoryV1;
import at.letto.export.dto.questions.ExportLettoFileV1;
import at.letto.export.dto.questions.ExportLettoTextV1;
import at.letto.export.dto.questions.ExportQuestionV1;
import at.letto.export.dto.tests.ExportTestStudentDto;
import at.letto.export.dto.tests.ExportTestV1;
import at.letto.export.dto.tests.TestFragenStudentDto;
import at.letto.export.lehrerKlasse.ExportActivityV1;
import at.letto.export.lehrerKlasse.ExportLehrerKlasseV1;
import at.letto.exportservice.dto.ExportParams;
import at.letto.exportservice.dto.ExportStatusAndResult;
import at.letto.exportservice.dto.importExport.ExportKatalogDto;
import at.letto.exportservice.dto.importExport.ExportLehrerKlasseData;
import at.letto.exportservice.dto.importExport.ExportTestData;
import at.letto.exportservice.dto.importExport.ExportTestDetail;
import at.letto.exportservice.service.CmdService;
import at.letto.exportservice.service.ExportImportService;
import at.letto.exportservice.xml.XMLconfig;
import at.letto.question.restclient.QuestionRestService;
import at.letto.tools.Datum;
import at.letto.tools.ImageMethods;
import at.letto.tools.JSON;
import at.letto.tools.WebGet;
import at.letto.tools.enums.Semestrierung;
import at.letto.tools.logging.EasyLeTToLogger;
import at.letto.tools.logging.LogLevel;
import at.letto.tools.rest.DtoAndMsg;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.web.client.RestTemplate;

/**
 * Holds the state of a single export job; some fields are filled by the constructor and the rest
 * by doExport before any export step reads them.
 */
public class ExportServiceThread extends CmdThread {

	static final Logger LOGGER = LoggerFactory.getLogger(ExportServiceThread.class);

	/**
	 * Not final because loadDataFromOtherServices may replace it with a wrapper (ExportTestData,
	 * ExportKatalogDto or ExportLehrerKlasseData), and the target writers then receive that
	 * wrapper.
	 */
	public ImportExportDto exportDto;
	public final String transferID;
	/**
	 * Raw request parameters; read them through getParam, which turns a missing key or a null
	 * value into an empty string.
	 */
	public final HashMap<String,String> params;
	public final ExportImportService exportImportService;
	public final CmdService cmdService;

	/**
	 * Status and result of this job, also put into the service's map under transferID, so the
	 * progress messages set during the run are visible there while the thread works.
	 */
	public final ExportStatusAndResult result;

	/**
	 * Both are set by error() before it throws, so task() keeps that specific message instead of
	 * replacing it with the generic RuntimeException text.
	 */
	private String errormsg = "";
	private boolean haserror = false;

	/**
	 * True when the "files" parameter is empty, "embedded" or "base64"; for file-export targets it
	 * makes loadImage embed image contents as Base64.
	 */
	private boolean filesBase64 = false;

	// PARAMETER
	private String target;
	private String version;
	private String backlink;
	/**
	 * Ordered load modes tried for each file; the first mode that succeeds ends the search for
	 * that file.
	 */
	private String[] imageloading;
	private String resultTarget;
	private String validString;
	private ExportParams exportParams	= new ExportParams();
	private String files;
	/**
	 * Lifetime of the result in seconds, default 3600; it is added to Datum.nowDateInteger() to
	 * form the valid-to value.
	 */
	private long valid = 3600;
	/**
	 * Directory that staged files are written to; for print targets it is the tex/img subdirectory
	 * of the transfer directory.
	 */
	private String exportDirectoryName = null;
	private File exportDirectory = null;

	/**
	 * Both counters only feed the progress message built in loadMsg.
	 */
	private int ctCategory = 0;
	protected int ctQuestion = 0;

	private String servername = "";

	File texDir;
	File imgDir;

	/**
	 * Created in task(); error() and the service getters log through it, so they must not run
	 * before task() has started.
	 */
	EasyLeTToLogger easyLeTToLogger = null;

	/**
	 * Passed to the data service client; it is set in doExport before the first getDataService
	 * call creates that client.
	 */
	String school = "";

	public ExportServiceThread(ExportImportService exportImportService, ImportExportDto exportDto, String transferID, HashMap<String,String> params) {
		// Runs in bash mode with no command arguments, using the command service's root path and
		// charset.
		super(exportImportService.cmdService.getRootPath(), exportImportService.cmdService.getCmdCharset(),  CmdMode.BASH, new String[]{});
		this.exportDto = exportDto;
		this.transferID = transferID;
		this.params = params;
		this.cmdService = exportImportService.cmdService;
		this.exportImportService = exportImportService;
		result = new ExportStatusAndResult(transferID, this);
		// Registered before the first save, so the persisted state and the map entry hold the same
		// result object from the start.
		exportImportService.exportStatusAndResultHashMap.put(transferID, result);
		exportParams.setExportImportService(exportImportService);
		saveData();
	}

	// Error-Handler
	public void error(String msg) {
		// Records the message and then always throws, so no statement after a call to error() runs
		// in the caller; the throw reaches task() unless a surrounding catch intercepts it.
		errormsg = msg;
		haserror = true;
		easyLeTToLogger.logMessage("ERROR: " + msg);
		throw new RuntimeException(msg);
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	//  Export-Thread 																	//
	//////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void task() {

		LOGGER.info("Start Export THREAD " + this.transferID);

		// The log level comes from the "loglevel" parameter; the log file sits in the same
		// per-transfer directory as the export output.
		LogLevel logLevel = BaseLoggingConfiguration.newLogLevel(params.get("loglevel"));
		easyLeTToLogger = new EasyLeTToLogger("/opt/letto/docker/storage/export/export/" + transferID + "/export.log", "export", logLevel);

		try {

			doExport();
			easyLeTToLogger.logMessage("doExport finished!");

		} catch (RuntimeException ex) {
			// A RuntimeException thrown by error() already set haserror, so only exceptions from
			// other code get the generic prefix here.
			if (!haserror) {
				haserror = true;
				errormsg = "RuntimeException " +  ex.getMessage();
			}
		} catch (Exception ex) {
			haserror = true;
			errormsg = ex.getClass().getName() + " " + ex.getMessage();
		} catch (Error er) {
			haserror = true;
			errormsg = er.getClass().getName() + " " + er.getMessage();
		}

		// Haserror can also be true after doExport returned normally, when an error() call was
		// caught deeper down; the job is then still reported as ERROR.
		if (haserror) {
			htmlErr(errormsg);
			try {
				// Attaching the log file is optional, and a failure to read it is ignored so that
				// the error result is still written.
				result.getExportResultDto().setLogFile(FileTransferDto.generate(easyLeTToLogger.getLogfile()));
			} catch (Exception ex) {}
			result.getExportResultDto().setResult("ERROR");
			result.getExportResultDto().setMsg(errormsg);
			LOGGER.error("Export(" + this.transferID + ") error : " + errormsg);
		}

		// Ergebnis auf Finished setzen
		result.getExportResultDto().setValidToLong(Datum.nowDateInteger() + this.valid);
		result.finish();
		if (result.getExportResultDto().getLogFile() == null) result.getExportResultDto().setLogFile(FileTransferDto.generate(easyLeTToLogger.getLogfile()));
		// Second save, this time with the finished state, the log file and any error fields.
		saveData();

		// BACKLINK mit dem Ergebnis verständigen
		if (backlink.length() > 0 && result.isBacklinkActive()) {
			RestTemplate restTemplate = new RestTemplate();
			HttpEntity<String> request = new HttpEntity<String>(transferID);
			try {
				restTemplate.postForObject(backlink, request, String.class);
			} catch (Exception ex) {
				String msg = "Backlink " + backlink + " not reachable!";
				LOGGER.error(msg);
				easyLeTToLogger.logMessageCritical(msg);
			}
		}
		// Cleared after the single attempt so that the backlink is never notified twice.
		result.setBacklinkActive(false);
		easyLeTToLogger.logMessage("export-Thread closed!");
		if (result.getExportResultDto().getLogFile() == null) result.getExportResultDto().setLogFile(FileTransferDto.generate(easyLeTToLogger.getLogfile()));
	}

	private void saveData(){
		exportImportService.saveExportData(transferID, result, this);
	}

	/**
	 * Example: a missing key or a key mapped to null both yield "", so callers can trim and test
	 * the length without a null check.
	 */
	String getParam(String param) {
		String result = "";
		if (params.containsKey(param)) {
			result = params.get(param);
		}
		if (result == null) {
			result = "";
		}
		return result;
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	//  DataService																			//
	//////////////////////////////////////////////////////////////////////////////////////////

	// DataService-Verwaltung
	private RestLettoDataService dataService = null;
	/**
	 * Creates the client once from the "dataserviceurl", user and password parameters and caches
	 * it. An empty URL or a failing constructor leaves the field null and returns null, and the
	 * next call tries again.
	 */
	public 	RestLettoDataService getDataService() {
		if (dataService!=null) {
			return dataService;
		}
		String dataServiceUrl = getParam("dataserviceurl").trim();
		try {
			if (dataServiceUrl.length() > 0) {
				String user = getParam("dataserviceUser").trim();
				String password = getParam("dataservicePassword").trim();
				dataService = new RestLettoDataService(dataServiceUrl,user,password,school);
			}
		} catch (Exception ex) {}
		if (dataService == null) {
			easyLeTToLogger.logMessageCritical("Dataservice " + dataServiceUrl + " kann nicht verbunden werden!!");
		}
		return dataService;
	}

	private QuestionRestService questionService = null;
	/**
	 * Same lazy pattern as getDataService, using the "questionservice" URL, user and password
	 * parameters.
	 */
	public QuestionRestService getQuestionService() {
		if (questionService!=null) {
			return questionService;
		}
		String questionUrl = getParam("questionserviceurl").trim();
		try {
			if (questionUrl.length() > 0) {
				String user = getParam("questionserviceUser").trim();
				String password = getParam("questionservicePassword").trim();
				questionService = new QuestionRestService(questionUrl,user,password);
			}
		} catch (Exception ex) {}
		if (questionService == null) {
			easyLeTToLogger.logMessageCritical("Questionservice " + questionUrl + " kann nicht verbunden werden!!");
		}
		return questionService;
	}

	private EditService editService = null;
	/**
	 * Same lazy pattern, but the edit service client takes only the URL.
	 */
	public EditService getEditService() {
		if (editService!=null) {
			return editService;
		}
		String editUrl = getParam("editserviceurl").trim();
		try {
			if (editUrl.length() > 0) {
				editService = new EditService(editUrl);
			}
		} catch (Exception ex) {}
		if (editService == null) {
			easyLeTToLogger.logMessageCritical("Editservice " + editUrl + " kann nicht verbunden werden!!");
		}
		return editService;
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	//  Routing																				//
	//////////////////////////////////////////////////////////////////////////////////////////

	private void doExport(){
		// Parameter auslesen
		target = getParam("target").trim().toLowerCase();
		version = getParam("version").trim();
		backlink = getParam("backlink").trim();
		servername = getParam("server").trim();
		school = getParam("school").trim();
		// The target must be parsed before this point because print() reads it to choose the
		// tex/img subdirectory.
		exportDirectoryName = "/opt/letto/docker/storage/export/export/" + this.transferID;
		if (print()) {
			exportDirectoryName += "/tex/img";
		}
		exportDirectory = new File(exportDirectoryName);
		exportDirectory.mkdirs();

		// nur für die Protokollierung
		easyLeTToLogger.logMessage("Start Export!");
		easyLeTToLogger.logMessage("Target   : " + target);
		easyLeTToLogger.logMessage("Backlink : " + backlink);
		easyLeTToLogger.logMessage("school   : " + school);
		easyLeTToLogger.logMessage("server   : " + servername);
		easyLeTToLogger.logMessage("exportDto: " + exportDto.getClass());

		// Export/Import Parameter
		String imageloadingString = getParam("imageloading").trim().toLowerCase();
		// Example: an empty value becomes "default", and "url.default" becomes
		// "url.path.url.base64.request", which splits into the five modes url, path, url, base64,
		// request, tried in that order.
		if (imageloadingString.length()==0) {
			imageloadingString = "default";
		}
		imageloadingString = imageloadingString.replaceAll("default","path.url.base64.request");
		imageloading = imageloadingString.trim().split("\\.");
		resultTarget = getParam("result").trim();
		validString = getParam("valid").trim();
		exportParams.setKey(getParam("key").trim());
		files = getParam("files").trim();
		// Any other "files" value keeps filesBase64 false, so file-export targets keep the file
		// references without embedded content.
		if (files.length()==0 || files.equalsIgnoreCase("embedded") || files.equalsIgnoreCase("base64")) {
			filesBase64 = true;
		}
		// Parsed with the current default as the starting value, then applied at once, so a status
		// poll during the run already sees a valid-to time.
		this.valid = ExportImportService.parseValidString(this.valid,validString);
		result.getExportResultDto().setValidToLong(Datum.nowDateInteger() + this.valid);

		// Lade Daten vom Dataservice ...
		if (!target.equals("questionservice")) {
			// The questionservice target skips both loading and image staging and hands the DTO on
			// exactly as it was received.
			result.getExportResultDto().setMsg("loading");
			exportDto = loadDataFromOtherServices(exportDto);
			easyLeTToLogger.logMessage("exportDto: " + exportDto.getClass());
			// When any file fell back to request mode, the job stops here without running a
			// writer; the result then lists the needed paths or URLs in its files.
			if (loadImages(exportDto)) return;
		}
		easyLeTToLogger.logMessage("-----------------------------------------------------------");
		easyLeTToLogger.logMessage("starting target " + target);

		// Export durchführen
		switch (target) {

			case "questionservice":
				questionserviceexport();  // Export to Question-Serivce
				break;

			case "testquick":
				testquick();
				break;

			case "testdelay":
				testdelay();
				break;

			case "lto":
				lto();
				break;

			case "moodlexml":
				moodlexml();
				break;

			case "tex":
				exportImportService.texService.tex(this);
				break;

			case "pdf":
				exportImportService.texService.pdf(this);
				break;

			case "json":
				json();
				break;

			case "csv":
				csv();
				break;

			default :
				// Unknown target names abort through error(), which produces an ERROR result.
				error("target " + target + " not defined!");
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	//  Export-Methoden 																	//
	//////////////////////////////////////////////////////////////////////////////////////////

	// Test Schnellfunktion
	private void testquick() {
		// Finishes at once with an OK result and does no export work.
		result.getExportResultDto().setResult("OK");
		result.getExportResultDto().setMsg("Test-Quick OK");
		LOGGER.info("Test Quick " + transferID);
		htmlOut("Test Quick " + transferID);
	}

	// Test Langsamfunktion
	private void testdelay(){
		long delaytime = 0;
		try {
			delaytime = Long.parseLong(getParam("delaytime").trim());
		} catch (Exception ex) {}
		// A missing, unparsable or zero "delaytime" falls back to 60 seconds.
		if (delaytime==0) delaytime = 60;
		LOGGER.info("Test Delay " + transferID + " with " + delaytime + "s");
		htmlOut("Test Delay " + transferID + " with " + delaytime + "s");
		long t = 0;
		while (t < delaytime) {
			// Re-setting the interrupt flag lets Thread.interrupted() below see the interrupt,
			// clear it and abort through error().
			try { Thread.sleep(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
			t++;
			// Example: after 15 of 60 seconds the message reads "15/60 seconds -> 25%".
			result.getExportResultDto().setMsg(t + "/" + delaytime + " seconds -> " + (int)((double)t/delaytime*100) + "%");
			if (Thread.interrupted()) {
				error("Thread interrupted");
			}
		}
		result.getExportResultDto().setResult("OK");
		result.getExportResultDto().setMsg("Test-Delay OK");
		LOGGER.info("Test Delay " + transferID + " finished!");
		htmlOut("Test Delay " + transferID + " finished!");
	}

	// Hilfsfunktion für Dateinamenbildung
	private String newFileName(String extension,long idQuestion,long idLettoText,int idFile) {
		// Example: extension "PNG", question 12, text 3, file index 0 gives "Q12T3F0.png"; the
		// name is the same for every load mode of one file, so a later mode overwrites an earlier
		// partial file.
		extension = extension.trim().toLowerCase();
		if (!extension.startsWith(".")) {
			extension = "." + extension;
		}
		return "Q"+idQuestion + "T" + idLettoText + "F" + idFile + extension;
	}

	// Bilder der Exportdaten laden
	private boolean loadImages(ImportExportDto dto) {
		// Returns true when at least one file ended in request mode. DTO types other than the
		// three below stage no images and return false.
		easyLeTToLogger.logMessage("loading images");
		if (dto instanceof ExportCategoryV1) {
			return loadImages((ExportCategoryV1)dto);
		} else if (dto instanceof ExportQuestionV1) {
			return loadImages((ExportQuestionV1)dto);
		} else if (dto instanceof ExportTestData) {
			return loadImages((ExportTestData)dto);
		}
		easyLeTToLogger.logMessage("image loading finished");
		return false;
	}

	// Bilder der Exportdaten laden
	private boolean loadImages(ExportTestData test) {
		boolean request = false;
		// Walks the questions loaded into the test wrapper, keyed by test-question id.
		for (int questionId : test.questions.keySet()) {
			request |= loadImages(test.questions.get(questionId));
		}
		return request;
	}

	// Bilder der Exportdaten laden
	private boolean loadImages(ExportCategoryV1 category) {
		boolean request = false;
		// Recurses into subcategories first, then stages the questions of this category; the flags
		// are OR-ed so one pending request marks the whole tree.
		for (ExportCategoryV1 cat : category.getCategories()) {
			request |= loadImages(cat);
		}
		for (ExportQuestionV1 que : category.getQuestions()) {
			request |= loadImages(que);
		}
		return request;
	}

	public boolean loadImages(ExportQuestionV1 question) {
		boolean request = false;
		for (ExportLettoTextV1 lettoText : question.getLettoTexte()) {
			request |= loadImages(lettoText,question.getId());
		}
		return request;
	}

	private boolean loadImages(ExportLettoTextV1 lettoText,long idQuestion) {
		boolean request = false;
		List<ExportLettoFileV1> files = lettoText.getFiles();
		// The loop index is the file's position in the text and becomes the F part of the staged
		// file name.
		for (int i = 0; i< files.size(); i++) {
			request |= loadImage(files.get(i),idQuestion,lettoText.getId(),i);
		}
		return request;
	}

	private boolean loadImage(ExportLettoFileV1 lettoFile,long idQuestion,long idLettoText,int idFile) {
		String ext = lettoFile.getExtension();
		boolean request = loadImage(lettoFile.getFile(),ext,idQuestion,idLettoText,idFile);
		// For LTO, Moodle XML and JSON in Base64 mode, the image is looked up by the last segment
		// of its file path and, when the image service has it, embedded as Base64 with the URL
		// cleared. Example: "a/b/c.png" is looked up as "c.png".
		if (!request && filexport() && filesBase64) {
			String localfilename = "";
			try {
				localfilename = lettoFile.getFile().getFile().getName();
			} catch (Exception ignored) {}
			String filename = "";
			try {
				String[] fp = lettoFile.getFile().getFilePath().trim().split("/");
				filename = fp[fp.length-1];
			} catch (Exception ex) {}
			if (exportImportService.imageService.images().existImage(filename)) {
				String inhalt = exportImportService.imageService.images().loadImageBase64(filename);
				lettoFile.getFile().setBase64Content(inhalt);
				lettoFile.getFile().setUrl("");
			}
		}
		// konvertiere Dateityp von bild falls print
		if (!request && print()) {
			while (ext.startsWith(".")) ext = ext.substring(1);
			// Leading dots are stripped from the extension. The staged file then gets a JPEG
			// sibling with the same base name, cut at the first dot: Q1T2F0.png yields Q1T2F0.jpg,
			// and a PDF uses its first page. JPEG and unknown types stay as they are, and
			// conversion failures are only logged.
			try {
				String fn = lettoFile.getFile().getFile().getName().split("\\.")[0];
				String fp = lettoFile.getFile().getFile().getParent();
				switch (ext.toLowerCase()) {
					case "svg": exportImportService.imageService.svgtojpg(fp + "/" + fn + ".svg",fp + "/" + fn + ".jpg"); break;
					case "png": exportImportService.imageService.pngtojpg(fp + "/" + fn + ".png",fp + "/" + fn + ".jpg"); break;
					case "pdf": exportImportService.imageService.pdftojpg(1,fp + "/" + fn + ".pdf",fp + "/" + fn + ".jpg"); break;
					case "gif": exportImportService.imageService.giftojpg(fp + "/" + fn + ".gif",fp + "/" + fn + ".jpg"); break;
					case "tif": exportImportService.imageService.tiftojpg(fp + "/" + fn + ".tif",fp + "/" + fn + ".jpg"); break;
					case "jpg":
					default: break;
				}
			} catch (Exception ex) {
				easyLeTToLogger.logMessageCritical("Datei " + lettoFile.getFilename() + " kann nicht gespeichert werden!!");
			}
		}
		return request;
	}

	private boolean print() {
		// True for the TeX and PDF targets, the only ones whose image directory and JPEG
		// conversion differ.
		return target != null && (target.equalsIgnoreCase("tex") || target.equalsIgnoreCase("pdf"));
	}

	private boolean filexport() {
		// True for the targets that write a single data file, the only ones where Base64 embedding
		// applies.
		return target != null && (target.equalsIgnoreCase("lto") || target.equalsIgnoreCase("moodlexml") || target.equalsIgnoreCase("json"));
	}

	// Bild nach den Lademodi in imageloading laden, true wenn das Bild per Request nachgeliefert werden muss
	private boolean loadImage(FileTransferDto dto,String extension,long idQuestion,long idLettoText,int idFile) {
		// Source collects every location tried, so the final log line names them all when no mode
		// succeeded.
		String source = "";
		File inFile = null;
		File outFile = null;

		// Returning inside a case ends the search: false means the file is settled (staged or
		// ignored), true means it must be supplied by request.
		for (String load : imageloading) {
			load = load.toLowerCase().trim();

			// LadeMethoden
			switch (load) {

				// Bild aus lokalem Pfad laden
				case "path": {
					// The stored path is resolved under the storage root and only used when
					// isInStorage confirms it stays there. After the copy, the URL is rebuilt from
					// the "server" parameter and the stored path.
					String path = dto.getFilePath().trim();
					if (path != null && path.length() > 0) {
						source += (source.length()>0? ",":"") + path;
						inFile = new File("/opt/letto/docker/storage/" + path);
						if (isInStorage(inFile) && inFile.exists() && inFile.isFile()) {
							outFile = new File(exportDirectoryName + "/" + newFileName(extension,idQuestion,idLettoText,idFile));
							try {
								Files.copy(inFile.toPath(),outFile.toPath(),StandardCopyOption.REPLACE_EXISTING);
								dto.setFile(outFile);
								dto.setUrl("https://" + servername + dto.getFilePath());
								return false;
							} catch (Exception ex) {
								easyLeTToLogger.logMessageCritical("cannot read File from Location " + path);
							}
						}
					}
					break;
				}

				// Directspeicherung von URL
				case "url": {
					// Downloads the URL straight into the export directory; a failed download is
					// logged and the next mode is tried.
					String url = dto.getUrl().trim();
					if (url != null && url.length() > 0) {
						source += (source.length()>0? ",":"") + url;
						outFile = new File(exportDirectoryName + "/" + newFileName(extension,idQuestion,idLettoText,idFile));
						if (WebGet.readFileFromURL(url,outFile)) {
							dto.setFile(outFile);
							return false;
						}
						easyLeTToLogger.logMessageCritical("cannot read File from url " + url);
					}
					break;
				}

				// Umwandlung von Base64-en eines Images in ein File
				case "base64": {
					// The source list records "BASE64" even when there is no content, so the
					// failure message shows that this mode was tried.
					String base64 = dto.getBase64Content();
					source += (source.length()>0? ",":"") + "BASE64";
					if (base64 != null && base64.length() > 0) {
						outFile = new File(exportDirectoryName + "/" + newFileName(extension,idQuestion,idLettoText,idFile));
						if (ImageMethods.saveBase64Image(base64,outFile)) {
							dto.setFile(outFile);
							return false;
						}
						easyLeTToLogger.logMessageCritical("cannot save Base64-Image to " + outFile.getAbsolutePath());
					}
					break;
				}

				// Umwandlung von Content direkt in Text-File -> tex-Files
				case "text" : {
					// The content is written as a single line, which suits text resources such as
					// TeX snippets.
					String content = dto.getContent();
					source += (source.length()>0? ",":"") + "CONTENT";
					if (content != null && content.length() > 0) {
						outFile = new File(exportDirectoryName + "/" + newFileName(extension,idQuestion,idLettoText,idFile));
						List<String> data = new ArrayList<String>();
						data.add(content);
						try {
							Files.write(outFile.toPath(),data);
							dto.setFile(outFile);
							return false;
						} catch (Exception ex) {
							easyLeTToLogger.logMessageCritical("cannot write File from content to " + outFile.getAbsolutePath());
						}
					}
					break;
				}

				// Bild kann ignoriert weerden
				case "ignore": {
					// Counts as success: the file reference is dropped and the export continues
					// without it.
					dto.setFile(null);
					return false;
				}

				// Bild wird mit Request geladen
				case "request": {
					// The path is preferred over the URL; whichever is non-empty is added to the
					// result's file list, and the local file reference is cleared.
					String path = dto.getFilePath().trim();
					String url = dto.getUrl().trim();
					dto.setFile(null);
					if (path != null && path.length() > 0) {
						result.getExportResultDto().getFiles().add(path);
						return true;
					}	else if (url!=null && url.length()>0) {
						result.getExportResultDto().getFiles().add(url);
						return true;
					}
					break;
				}

				// keine Angabe
				case "" : break;

				// nicht definiert
				default:
					// Unknown mode names are logged and skipped, so the remaining modes still run.
					easyLeTToLogger.logMessageCritical("Bild Lademodi " + load + " nicht definiert!");
			}
		}
		// Reached only when no mode succeeded; the file is dropped and false is returned, so the
		// export goes on without it.
		easyLeTToLogger.logMessageCritical("Bild kann nicht geladen werden von " + source + "!");
		dto.setFile(null);
		return false;
	}

	// prüft, ob die Datei innerhalb des Storage-Verzeichnisses liegt
	private boolean isInStorage(File file) {
		try {
			// Normalizing removes ".." segments before the prefix check, so "storage/../x"
			// resolves outside the base and is rejected; any exception during resolution also
			// counts as outside.
			Path base = Paths.get("/opt/letto/docker/storage").toAbsolutePath().normalize();
			return file.toPath().toAbsolutePath().normalize().startsWith(base);
		} catch (Exception ex) {
			return false;
		}
	}

	private void loadMsg() {
		result.getExportResultDto().setMsg("loading " + ctCategory + " categories, " + ctQuestion + " questions");
	}

	private ImportExportDto loadDataFromOtherServices(ImportExportDto exportDto) {
		// The token is forwarded to every edit service call in this method.
		String token = getParam("token");
		easyLeTToLogger.logMessage("Loading Data from other Services!");
		// Incremented on every call, including the recursive calls for subcategories and calls
		// with non-category DTOs.
		ctCategory++;
		if (exportDto instanceof ExportCategoryV1) {
			ExportCategoryV1 cat = (ExportCategoryV1) exportDto;
			easyLeTToLogger.logMessage("Loading Category " + cat.getName() + " from other Services!");
			ctQuestion += cat.getQuestions().size();
			loadMsg();
			// Questions from the data service are merged by id: if the category holds ids {1,2}
			// and the service returns {2,3}, only 3 is added and qct becomes 1.
			DtoAndMsg<ExportCategoryV1> dto = getDataService().export.loadCategoryQuestions(cat.getId());
			if (dto.checkOk()) {
				int qct = 0;
				ExportCategoryV1 lc = dto.getData();
				for (ExportQuestionV1 q : lc.getQuestions()) {
					boolean found = false;
					for (ExportQuestionV1 qx : cat.getQuestions()) {
						if (qx.getId() == q.getId()) found = true;
					}
					if (!found) {
						cat.getQuestions().add(q);
						ctQuestion++;
						qct++;
						loadMsg();
					}
				}
				String msg = "";
				if (cat.getQuestions().size() - qct > 0) {
					msg = (cat.getQuestions().size() - qct) + " questions failed!";
				}
				easyLeTToLogger.logMessage("Loaded " + qct + " question fom category " + cat.getName() + " from Dataservice! " + msg);
			} else {
				easyLeTToLogger.logMessage("Failure while loading questions from category " + cat.getName() + " from Dataservice!");
			}
			// Each subcategory is loaded recursively and replaced in place; a failure becomes an
			// error() naming that subcategory and ends the load.
			for (int i=0; i<cat.getCategories().size(); i++) {
				ExportCategoryV1 c = cat.getCategories().get(i);
				try {
					c = (ExportCategoryV1) loadDataFromOtherServices(c);
					cat.getCategories().set(i,c);
				} catch (Exception ex) {
					error("Kategorie " + c.getName() + " kann nicht geladen werden -> " + ex.getMessage());
				}
			}
		} else if (exportDto instanceof ExportTestV1) {
			// From here on the test wrapper replaces the DTO, and every later step and writer
			// works on it.
			ExportTestData testData = new ExportTestData((ExportTestV1) exportDto);
			easyLeTToLogger.logMessage("Loading Test " + testData.test.getName() + " from other Services!");
			exportDto = testData;
			testData.klasse = getParam("klasse");
			testData.gegenstand = getParam("gegenstand");
			DtoAndMsg<TestInhaltDto> dto = this.getEditService().tests.loadTestInhalt(testData.test.getId(),token);
			if (!dto.checkOk()) {
				error("Test kann nicht geladen werden -> " + dto.getMsg().getMeldung());
			}
			testData.inhalt = dto.getData();
			// Points per test group: a grouping with id greater than 0 contributes its own points
			// once, while an ungrouped id 0 contributes each question's points. Example: id 0 with
			// questions worth 1 and 3 adds 4, while id 5 worth 2 with the same questions adds 2.
			for (TestGruppeDto g : testData.inhalt.getTestGruppen()) {
				double gruppePoints = 0.0;
				for (TestBereichDto b : g.getBereiche()) {
					for (FragenGruppierung fragenGruppierung : b.getGruppierungen()) {
						if (fragenGruppierung.getIdGruppierung() > 0) {
							gruppePoints += fragenGruppierung.getPoints();
						}
						for (TestFrageDto testFrageDto : fragenGruppierung.getTestFragen()) {
							if (fragenGruppierung.getIdGruppierung() == 0) {
								gruppePoints += testFrageDto.getPoints();
							}
							int idTestfrage = testFrageDto.getId();
							double points = testFrageDto.getPoints();
							// Each test question is loaded only once, keyed by its test-question
							// id, even if it appears in several groupings.
							if (!testData.questions.containsKey(idTestfrage)) {
								DtoAndMsg<ExportQuestionV1> qDto = getDataService().export.loadQuestions(testFrageDto.getIdQuestion());
								if (!qDto.checkOk()) {
									error("Frage kann nicht geladen werden -> " + qDto.getMsg().getMeldung());
								}
								ExportQuestionV1 q = qDto.getData();
								// Example: a question worth 10 that the test rates at 5 gives
								// factor 0.5, so each subquestion grade is halved; a question
								// worth 0 keeps factor 1.
								double faktor = q.getPunkte() == 0 ? 1 : points / q.getPunkte();
								// Korrektur der Punkte der Subfragen
								q.getSubQuestions().forEach(sq -> sq.setGrade(sq.getGrade() * faktor));
								q.setPunkte(points);  // Punkte in der Frage entsprechend korritieren
								testData.questions.put(idTestfrage, q);
							}
						}
					}
				}
				// One entry per test group, in the order of the groups.
				testData.grPunkte.add(gruppePoints);
			}
			// Collects the detail ids listed in the students' question lists; answers are loaded
			// only for results whose detail id is in this set.
			boolean hasStudentTests = testData.test.getStudents().size() >0;
			HashSet<Integer> testDetailHash = new HashSet<>();
			if (hasStudentTests) {
				for (ExportTestStudentDto student : testData.test.getStudents()) {
					for (TestFragenStudentDto testfrage : student.getStudentFragen()) {
						int idTd = testfrage.getIdTd();
						testDetailHash.add(idTd);
					}
				}
			}
			DtoAndMsg<TestResultsDto> ret = this.getEditService().tests.loadTestResults(testData.inhalt.getId(),false,false,false,token);
			if (!ret.checkOk()) {
				error("Testergebnisse können nicht geladen werden!!");
			}
			testData.results = ret.getData();
			// AktuellsteDetails zur Bewertung laden
			int ctDetails = 0;
			for (TestGruppeResultsDto g : testData.results.getGruppen()) {
				for (VersuchResultDto v : g.getVersuche()) {
					for (DetailResultlDto detail : v.getDetails()) {
						// Any exception in this block is caught and ignored, including the one
						// error() throws, so the loop goes on; because error() also sets haserror,
						// task() still reports the job as ERROR.
						try {
							if (testDetailHash.contains(detail.getId())) {
								ctDetails++;
								DtoAndMsg<TestAntwortDto> aDto = this.getDataService().td.loadLastTestAntwort(detail.getId());
								TestAntwortDto answer = aDto.getData();
								testData.testDetails.put(detail.getId(), new ExportTestDetail(answer, detail, v, g));
								int idTestfrage = detail.getIdTestFrage();
								if (!testData.questions.containsKey(idTestfrage)) {
									error("Frage kann nicht geladen werden -> idTestfrage = " + idTestfrage);
								}
							}
						} catch (Exception e) {}
					}
				}
			}
			System.out.println("xx=" + ctDetails);
		} else if (exportDto instanceof ExportIdV1) {
			ExportIdV1 id = (ExportIdV1) exportDto;
			// Only the two catalogue modes are handled: they load the assessments for the whole
			// school year and wrap them in ExportKatalogDto; any other mode aborts through
			// error().
			switch (id.getModus()) {
				case "export_katalog":
				case "print_katalog":
					Semestrierung semestrierung = Semestrierung.GanzesJahr;
					DtoAndMsg<AlleBeurteilungenDTO> dto =
						this.getEditService().beurteilung.loadBeurteilungen(
							id.getId(),false,semestrierung,"",token);
					if (!dto.checkOk()) {
						error("Katalog kann nicht geladen werden -> " + dto.getMsg().getMeldung());
					}
					exportDto = new ExportKatalogDto(id.getId(), dto.getData(), semestrierung);
					break;

				default:
					error("Modus " + id.getModus() + " in ExportIdV1 ist noch nicht realisiert!");
			}
		} else if (exportDto instanceof ExportLehrerKlasseV1) {
			ExportLehrerKlasseV1 lk = (ExportLehrerKlasseV1) exportDto;
			ExportLehrerKlasseData lkData = new ExportLehrerKlasseData(lk);
			exportDto = lkData;
			// Only activities with a test id greater than 0 load test content. Questions are
			// stored by question id, so a question used in several tests is kept once and the last
			// load wins.
			for (ExportActivityV1 a : lkData.lk.getActivities()) {
				if (a.getIdTest() > 0) {
					DtoAndMsg<TestInhaltDto> dto = this.getEditService().tests.loadTestInhalt(a.getIdTest(),token);
					if (!dto.checkOk()) {
						error("Test kann nicht geladen werden -> " + dto.getMsg().getMeldung());
					}
					TestInhaltDto inhalt = dto.getData();
					lkData.activityInhalt.put(a, inhalt);
					for (TestGruppeDto g : inhalt.getTestGruppen()) {
						for (TestBereichDto b : g.getBereiche()) {
							for (FragenGruppierung fragenGruppierung : b.getGruppierungen()) {
								for (TestFrageDto testFrageDto : fragenGruppierung.getTestFragen()) {
									DtoAndMsg<QuestionDTO> qDto = getDataService().question.loadQuestion(testFrageDto.getIdQuestion());
									if (!qDto.checkOk()) {
										error("Frage kann nicht geladen werden -> " + qDto.getMsg().getMeldung());
									}
									QuestionDTO q = qDto.getData();
									lkData.questions.put(testFrageDto.getIdQuestion(), q);
								}
							}
						}
					}
				}
			}
			// Class-wide assessments are loaded for every teacher-class export, whether or not any
			// activity has a test.
			DtoAndMsg<List<KlassenBeurteilungDTO>> dto = this.getDataService().beurteilung.loadKlassenBeurteilungen(lkData.lk.getId());
			if (!dto.checkOk()) {
				error("Klassenweise Beurteilungen können nicht geladen werden -> " + dto.getMsg().getMeldung());
			}
			lkData.klassenBeurteilungen = dto.getData();
		}
		easyLeTToLogger.logMessage("Loading finished!");
		return exportDto;
	}

	private void lto() {
		// The output file lies in the per-transfer directory; the OK fields below are set only
		// when saving succeeded, because error() throws before them otherwise.
		File output = new File("/opt/letto/docker/storage/export/export/" + transferID + "/data.lto");
		try {
			easyLeTToLogger.logMessage("save data to " + output.getAbsolutePath());
			XMLconfig xmlConfig = new XMLconfig();
			String databaseinfo = "sql";
			if (!exportImportService.ltoFiles.saveLTO(exportDto,output.getAbsolutePath(), databaseinfo, xmlConfig)) throw new RuntimeException("LTO-Zieldatei kann nicht geschrieben werden!");
			easyLeTToLogger.logMessage("LTO saved successfully to " + output.getAbsolutePath());
		} catch (Exception ex) {
			error("LTO-Zieldatei kann nicht geschrieben werden!");
			easyLeTToLogger.logMessageCritical("LTO-Zieldatei kann nicht geschrieben werden!");
		}
		result.getExportResultDto().setGeneratedFile(FileTransferDto.generate(output));
		result.getExportResultDto().setMsg("exported in " + output.getName());
		result.getExportResultDto().setResult("OK");
	}

	private void moodlexml() {
		File output = new File("/opt/letto/docker/storage/export/export/" + transferID + "/data.xml");
		easyLeTToLogger.logMessage("save data to " + output.getAbsolutePath());
		// Only category DTOs can be written as Moodle XML; any other DTO type goes to error()
		// before a file is attempted.
		if (!(exportDto instanceof ExportCategoryV1) || !exportImportService.moodleXMLFiles.saveMoodleFile((ExportCategoryV1) exportDto, output.getAbsolutePath(), "sql", new XMLconfig())) {
			error("Moodle-XML-Zieldatei kann nicht geschrieben werden!");
		}
		result.getExportResultDto().setGeneratedFile(FileTransferDto.generate(output));
		result.getExportResultDto().setMsg("exported in " + output.getName());
		result.getExportResultDto().setResult("OK");
	}

	private void json() {
		File output = new File("/opt/letto/docker/storage/export/export/" + transferID + "/data.json");
		try {
			easyLeTToLogger.logMessage("save data to " + output.getAbsolutePath());
			// Serializes the whole current DTO, including any wrapper built while loading and the
			// file references set while staging.
			JSON.objToJson(exportDto,output);
			easyLeTToLogger.logMessage("JSON saved successfully!");
		} catch (Exception ex) {
			error("JSON-Zieldatei kann nicht geschrieben werden!");
			easyLeTToLogger.logMessageCritical("JSON-Zieldatei kann nicht geschrieben werden!");
		}
		result.getExportResultDto().setGeneratedFile(FileTransferDto.generate(output));
		result.getExportResultDto().setMsg("exported " + output.getName());
		result.getExportResultDto().setResult("OK");
	}

	private void csv() {
		File output = new File("/opt/letto/docker/storage/export/export/" + transferID + "/data.csv");
		try {
			easyLeTToLogger.logMessage("save data to " + output.getAbsolutePath());
			// The CSV service receives the parameters, the result, this thread and the log, and
			// may update the result itself; the OK fields below then overwrite its message and
			// status.
			exportImportService.csvService.generate(exportDto,output,params,result,this, easyLeTToLogger);
			easyLeTToLogger.logMessage("CSV saved successfully!");
		} catch (Exception ex) {
			easyLeTToLogger.logMessageCritical("CSV-Zieldatei kann nicht geschrieben werden!");
			error("CSV-Zieldatei kann nicht geschrieben werden!");
		}
		result.getExportResultDto().setGeneratedFile(FileTransferDto.generate(output));
		result.getExportResultDto().setMsg("exported " + output.getName());
		result.getExportResultDto().setResult("OK");
	}

	private void questionserviceexport() {
		try {
			easyLeTToLogger.logMessage("Export Data to Question-Service ");
			// The QuestionExport object gets the parameters, result, thread and log and does all
			// the work; this method sets no result fields itself.
			QuestionExport questionExport = new QuestionExport(params, result, this, easyLeTToLogger);
			questionExport.doExport(exportDto);
			easyLeTToLogger.logMessage("Export finished!");
		} catch (Exception ex) {
			easyLeTToLogger.logMessageCritical("Question-Export nicht möglich!");
			error("Question-Export nicht möglich!");
		}
	}
}
