/*
 * Builds a LaTeX document from the export payload held by the worker thread and delivers it either
 * as a zipped source tree or as a compiled PDF. Both public entry points first call
 * generateTexCode. It picks a render mode from the print parameters and assembles main.tex as a
 * list of text chunks, laid out for a single question, a category tree or a test. Question bodies
 * come from the question service through questionToTex, which writes base64 images embedded in
 * that LaTeX into the img folder. A final pass replaces includegraphics references whose file does
 * not exist with a visible note. Output files, logs and status are reported back through the
 * thread's result DTO.
 */
package at.letto.exportservice.service.threads;

import at.letto.data.dto.tests.FragenGruppierung;
import at.letto.data.dto.tests.TestBereichDto;
import at.letto.data.dto.tests.TestFrageDto;
import at.letto.data.dto.tests.TestGruppeDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.edit.dto.testresult.DetailResultlDto;
import at.letto.edit.dto.testresult.TestGruppeResultsDto;
import at.letto.edit.dto.testresult.VersuchResultDto;
import at.letto.export.dto.FileTransferDto;
import at.letto.export.dto.category.ExportCategoryV1;
import at.letto.export.dto.questions.ExportQuestionV1;
import at.letto.export.dto.tests.ExportTestStudentDto;
import at.letto.export.dto.tests.TestFragenStudentDto;
import at.letto.exportservice.dto.importExport.ExportTestData;
import at.letto.math.Werte;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.question.restclient.QuestionRestService;
import at.letto.tools.Datum;
import at.letto.tools.ImageMethods;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.tex.Tex;
import at.letto.tools.threads.LettoTimer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

/**
 * Holds no instance fields; all per-export state (transfer id, directories, parameters, result)
 * lives on the ExportServiceThread passed into each method.
 */
@Service
public class TexService {

    /*****************************************************************************************************
     *  Ausgabe in das "tex"-Verzeichnis
     *
     * @param serviceThread
     */
    public void tex(ExportServiceThread serviceThread) {
        // prüfen & erzeugen des TexCodes
        generateTexCode(serviceThread);

        //ausgabe
        File output = new File("/opt/letto/docker/storage/export/export/"+serviceThread.transferID+"/texsource.zip");
        // The archive is built only after generateTexCode has written main.tex and the images, so
        // it contains the finished sources.
        serviceThread.easyLeTToLogger.logMessage("zip tex-sources to "+output.getAbsolutePath());
        // The cd is the first command, so zip runs inside the transfer folder and stores entries
        // under the relative prefix "tex/"; -r recurses, -q suppresses output and -X leaves out
        // extra file attributes.
        serviceThread.runCmd(new String[]{   "cd /opt/letto/docker/storage/export/export/"+serviceThread.transferID ,
                "zip -rqX texsource.zip tex"} );

        // The zip is attached as the generated file of the export result.
        serviceThread.result.getExportResultDto().setGeneratedFile(FileTransferDto.generate(output));
        serviceThread.result.getExportResultDto().setMsg("exported to "+output.getName());
        serviceThread.result.getExportResultDto().setResult("OK");
    } // end of tex

    /*****************************************************************************************************
     *  Ausgabe als PDF
     *
     * @param serviceThread
     */
    public void pdf(ExportServiceThread serviceThread) {
        // prüfen & erzeugen des TexCodes
        generateTexCode(serviceThread);

        //ausgabe
        File output = new File("/opt/letto/docker/storage/export/export/"+serviceThread.transferID+"/output.pdf");
        // Same generation step as the source export; only the delivery differs.
        serviceThread.easyLeTToLogger.logMessage("compile tex to pdf in "+output.getAbsolutePath());
        // Old main.pdf and output.pdf are deleted first so a file from an earlier run cannot make
        // the later existence check pass. pdflatex runs twice so references and tables of contents
        // resolved in the first pass appear in the second. nonstopmode plus halt-on-error stops at
        // the first error without waiting for input, so no main.pdf is produced and the copy step
        // leaves output.pdf absent.
        serviceThread.runCmd(new String[]{   "cd /opt/letto/docker/storage/export/export/"+serviceThread.transferID+"/tex" ,
                "rm -f main.pdf",
                "rm -f ../output.pdf",
                "pdflatex -interaction=nonstopmode -halt-on-error main.tex",
                "pdflatex -interaction=nonstopmode -halt-on-error main.tex",
                "cp main.pdf ../output.pdf",
        } );
        // The presence of output.pdf is the only success signal used here; the outcome of the
        // individual commands is not inspected.
        if (output.exists()) {
            // erfolgreich -> übertrage die PDF-Datei
            serviceThread.result.getExportResultDto().setGeneratedFile(FileTransferDto.generate(output));
            // On success the PDF itself is the generated file and no log is attached.
            serviceThread.result.getExportResultDto().setMsg("printed to "+output.getName());
            serviceThread.result.getExportResultDto().setResult("OK");
        } else {
            // nicht erfolgreich -> übertrage das log
            try {
                // pdflatex writes main.log next to main.tex; this is in its own try so a missing
                // log does not stop the source archive below from being attached.
                output = new File("/opt/letto/docker/storage/export/export/" + serviceThread.transferID + "/tex/main.log");
                serviceThread.result.getExportResultDto().setLogFile(FileTransferDto.generate(output));
            } catch (Exception ignored) {
            }
            // übertrage den Sourcecode
            try {
                // On failure the caller receives the zipped LaTeX sources as the generated file,
                // so the broken document can be inspected.
                File sourcecode = new File("/opt/letto/docker/storage/export/export/" + serviceThread.transferID + "/texsource.zip");
                serviceThread.easyLeTToLogger.logMessage("zip tex-sources to " + sourcecode.getAbsolutePath());
                serviceThread.runCmd(new String[]{"cd /opt/letto/docker/storage/export/export/" + serviceThread.transferID,
                        "zip -rqX texsource.zip tex"});
                serviceThread.result.getExportResultDto().setGeneratedFile(FileTransferDto.generate(sourcecode));
            } catch (Exception ignored) {
            }
            // The status is ERROR whether or not the log and source attachments succeeded.
            serviceThread.result.getExportResultDto().setMsg("LaTeX build error ");
            serviceThread.result.getExportResultDto().setResult("ERROR");
        }
    } // end of pdf


    /**
     * TexCode generieren und im "tex" Verzeichnis ablegen
     * serviceThread.exportDto : Details
     * @param serviceThread
     */
    private void generateTexCode(ExportServiceThread serviceThread) {
        // Creates the working folders, writes main.tex and stores the image targets; both tex and
        // pdf rely on this running first.
        serviceThread.easyLeTToLogger.logMessage("generate tex-sources in /opt/letto/docker/storage/export/export");
        // texDir and imgDir are stored on the thread because questionToTex later writes images
        // into imgDir; these must be set before any question is rendered.
        serviceThread.texDir = new File("/opt/letto/docker/storage/export/export/" + serviceThread.transferID + "/tex");
        serviceThread.imgDir = new File("/opt/letto/docker/storage/export/export/" + serviceThread.transferID + "/tex/img");
        // mkdirs also creates the transfer folder itself if it is missing.
        serviceThread.texDir.mkdirs();
        serviceThread.imgDir.mkdirs();

        // The three print parameters choose the render mode, whether subcategories are included,
        // and which datasets are printed.
        String printmode =serviceThread.getParam("print_printmode");
        boolean rekursiv =serviceThread.getParam("print_rekursiv").equalsIgnoreCase("true");
        String printDatasets =serviceThread.getParam("print_datasets");

        // Caller-supplied TeX fragments; each branch writes them in the order init, tex_question,
        // start, generated body, end.
        String texStart = serviceThread.getParam("docStartParameter");

        String texInitTest = serviceThread.getParam("docInitTestParameter");
        String texStartTest = serviceThread.getParam("docStartTestParameter");

        String texInitQuestion = serviceThread.getParam("docInitQuestionParameter");
        String texStartQuestion = serviceThread.getParam("docStartQuestionParameter");
        String texQuestion = serviceThread.getParam("tex_question");
        String texEnd = serviceThread.getParam("docEndParameter");

        // Kept with a trailing slash because it is both the location of main.tex and the base for
        // resolving includegraphics paths in checkImage.
        String mainPath = "/opt/letto/docker/storage/export/export/" + serviceThread.transferID + "/tex/";
        File main = new File(mainPath+"main.tex");
        List<String> data = new ArrayList<>();

        // "question" stays the mode when printmode matches none of the cases.
        String mode = "question";
        // Case-insensitive mapping, e.g. "PrintErgebnis" becomes "PRINTERGEBNIS" and selects
        // "results"; PRINTHTML and PRINTANTWORT both fall back to "question".
        switch (printmode.toUpperCase()) {
            case "PRINTFRAGE"           : mode="question";  break;
            case "PRINTERGEBNIS"        : mode="results";   break;
            case "PRINTFORMEL"          : mode="solution";  break;
            case "PRINTINFO"            : mode="all";       break;
            case "PRINTHTML"            : mode="question";  break;
            case "PRINTANTWORT"         : mode="question";  break;
            case "PRINTANTWORTERGEBNIS" : mode="results";   break;
            case "PRINTEINSICHTNAHME"   : mode="student";   break;
        }
        // An explicit "printmode" parameter overrides the mapping and is passed to the question
        // service verbatim.
        if (serviceThread.params.containsKey("printmode")) { mode = serviceThread.params.get("printmode"); }

        if (  serviceThread.exportDto instanceof ExportQuestionV1 ) {
            // --------------------------------------------------- QUESTION --------------------------------------------------------------------------------
            ExportQuestionV1 q = (ExportQuestionV1) serviceThread.exportDto;
            // Defaults to 0 when the parameter is absent or not an integer, e.g. "abc" leaves 0.
            int idTD=0;
            if (serviceThread.params.containsKey("idtestdetail")) { try { idTD=Integer.parseInt(serviceThread.params.get("idtestdetail")); } catch (Exception ignored) {}}

            data.add(texInitQuestion);
            data.add(texQuestion);
            data.add(texStartQuestion);
            // When more than one dataset is selected, questionToTex adds an "Angabe Nr." heading
            // and a page break around each variant.
            List<Integer> datasets = getDatasetNumbers(serviceThread, printDatasets);
            for (int ds : datasets) {
                data.add("\n\n\\textbf{"+Tex.stringToTex(q.getName(),false)+"}\n\n");
                try {
                    questionToTex(serviceThread,data,q,datasets.size()>1,ds,mode,idTD);
                } catch (RuntimeException ignored) {
                    // A failing question becomes an error line, so the remaining datasets are
                    // still rendered.
                    data.add("FEHLER - Question ("+q.getName()+") kann nicht geladen werden!\n");
                }
            }
            data.add(texEnd);
        } else if (serviceThread.exportDto instanceof ExportCategoryV1 ) {
            // --------------------------------------------------- CATEGORY --------------------------------------------------------------------------------
            ExportCategoryV1 category= (ExportCategoryV1) serviceThread.exportDto;
            if (serviceThread.params.containsKey("printmode")) { mode = serviceThread.params.get("printmode"); }

            data.add(texInitQuestion);
            data.add(texQuestion);
            // Without subcategories recursion is switched off, so the layout falls back to the
            // single-question start with a large bold title instead of the document start with
            // \titel.
            if (category.getCategories().size()==0) { rekursiv=false; } // Nur rekursiv wenn Kategorien vorhanden
            if (rekursiv) {
                data.add(texStart);
                data.add("\\titel{Beispielsammlung "+Tex.stringToTex(category.getName(),false)+"}\n\n");
            } else {
                data.add(texStartQuestion);
                data.add("{\\huge\\bfseries "+Tex.stringToTex(category.getName(),false)+"}\n\n");
            }
            // The top category is passed level -1, which toTex's switch maps to no heading because
            // the title was already written; its subcategories then start at level 0 as chapters.
            List<Integer> datasets = getDatasetNumbers(serviceThread,printDatasets);
            for (int ds : datasets) {
                toTex(serviceThread,data,category,datasets.size()>1,ds,mode,0,-1);
            }
            data.add(texEnd);
        } else if (serviceThread.exportDto instanceof ExportTestData ) {
            // --------------------------------------------------- TEST --------------------------------------------------------------------------------
            int idTD=0;
            if (serviceThread.params.containsKey("idtestdetail")) { try { idTD=Integer.parseInt(serviceThread.params.get("idtestdetail")); } catch (Exception ignored) {}}

            // In the test branch, questions are looked up by test question id in
            // testData.questions, and student answers by test detail id in testData.testDetails.
            ExportTestData testData = (ExportTestData)serviceThread.exportDto;
            data.add(texInitTest);
            data.add(texQuestion);
            // Named cmyk colour definitions are added after the preamble fragments and before the
            // test start fragment, so later content can refer to them by name.
            String def="\\definecolor{colorangabefehler}{cmyk}{0.3,0.3,0.0,0}\n" +
                       "\\definecolor{colorok}{cmyk}{0.3,0.0,0.3,0}\n" +
                       "\\definecolor{coloroktext}{cmyk}{0.7,0,0.7,0.3}\n" +
                       "\\definecolor{colorteilrichtig}{cmyk}{0.0,0.0,0.3,0}\n" +
                       "\\definecolor{colortextteilrichtig}{cmyk}{0.0,0.12,1,0.5}\n" +
                       "\\definecolor{colorinfo}{cmyk}{0.8,0.2,1,0.2}\n" +
                       "\\definecolor{colorfalsch}{cmyk}{0.0,0.3,0.3,0}\n";
            data.add(def);
            data.add(texStartTest);
            // The two branches below are exclusive: the blank question sheet is printed only when
            // the test has no students and at least one group.
            boolean hasStudentTests = testData.test.getStudents().size()>0;
            List<Integer> datasets = getDatasetNumbers(serviceThread,printDatasets);
            // Blank test: for each selected dataset, every group gets its own page with a header
            // and its questions in area and grouping order.
            if ( !hasStudentTests && testData.inhalt.getTestGruppen().size()>0) {
                // ungefüllter Test - Fragenliste
                for (int ds : datasets) {
                    // Starts at -1 and is incremented first, so the first group uses index 0 when
                    // reading its total from grPunkte.
                    int grNr=-1;
                    for (TestGruppeDto testGruppeDto : testData.inhalt.getTestGruppen()) {
                        grNr++;
                        String gruppenname = testGruppeDto.getGruppenName();
                        String testGegenstand= Tex.stringToTex(testData.gegenstand);
                        String testKlasse= Tex.stringToTex(testData.klasse);
                        String testGruppe = Tex.stringToTex(gruppenname);
                        String testNr = Tex.stringToTex(testData.test.getName());
                        // Name, percentage and grade fields stay empty on a blank sheet.
                        String testSchuelerName = "";
                        String testDatum = Datum.formatSimple(testData.test.getTestDatum());
                        String testPunkte = "";
                        // A missing or out-of-range group total leaves the points field empty
                        // instead of aborting the export.
                        try { testPunkte = ""+testData.grPunkte.get(grNr); } catch (Exception ignored) {}
                        String testProzent = "";
                        String testNote = "";
                        // Question numbering restarts at 1 for each group.
                        int bspNr=0;
                        data.add("\\pagebreak\n"+
                                Tex.generateTestKopf(testGegenstand, testKlasse, testGruppe, testNr, testSchuelerName, testDatum, testPunkte, testProzent, testNote));
                        if (datasets.size()>1) {
                            serviceThread.easyLeTToLogger.logMessage("DATASET : "+ds);
                        }
                        for (TestBereichDto testBereichDto : testGruppeDto.getBereiche()) {
                            // The first question of an area is preceded by blank lines and each
                            // later one by \filbreak, which lets LaTeX move a whole question to
                            // the next page instead of splitting it; the value resets per area.
                            String filbreak = "\n\n";
                            for (FragenGruppierung gruppierung : testBereichDto.getGruppierungen()) {
                                List<TestFrageDto> fragenliste = gruppierung.getTestFragen();
                                for (TestFrageDto frage : fragenliste) {
                                    int idTestFrage = frage.getId();
                                    ExportQuestionV1 q = testData.questions.get(idTestFrage);
                                    String bspName = Tex.stringToTex(q.getName());
                                    String pointsColor = "{\\color{blue}";
                                    String pointsSoll = "" + frage.getPoints();
                                    String pointsIst = "";
                                    boolean line = true;
                                    bspNr++;
                                    data.add(filbreak +
                                            Tex.generateBspKopf(bspNr, bspName, pointsColor, pointsSoll, pointsIst, line));
                                    filbreak="\\filbreak\n";
                                    try {
                                        // The blank sheet uses the dataset number and the
                                        // idtestdetail parameter when rendering each question.
                                        questionToTex(serviceThread, data, q, datasets.size() > 1, ds, mode, idTD);
                                    } catch (RuntimeException ignored) {
                                        data.add("FEHLER - Question (" + q.getName() + ") kann nicht geladen werden!\n");
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Student tests: each student gets one page group, using two passes over their
            // questions, first for totals and then for rendering.
            if (hasStudentTests) {
                for (ExportTestStudentDto student : testData.test.getStudents()) {
                    // punkteIst turns null as soon as any answer has no points and stays null;
                    // e.g. answers 2.0, null, 3.0 give null, while possible points still add up
                    // with a missing value counted as 0.
                    double punkteSoll = 0;
                    Double punkteIst = 0.0;
                    // After the loop versuch holds the result of the student's last question, and
                    // its grade is what the header shows.
                    VersuchResultDto versuch = null;
                    TestGruppeResultsDto gruppe = null;
                    for (TestFragenStudentDto testfrage : student.getStudentFragen()) {
                        int idTd = testfrage.getIdTd();
                        TestAntwortDto answer = testData.testDetails.get(idTd).getAnswer();
                        DetailResultlDto detail = testData.testDetails.get(idTd).getDetail();
                        versuch = testData.testDetails.get(idTd).getVersuchResult();
                        gruppe = testData.testDetails.get(idTd).getGruppeResult();
                        int idTestFrage = detail.getIdTestFrage();
                        ExportQuestionV1 q = testData.questions.get(idTestFrage);
                        Double punkteDesSchuelers =  answer!= null ? answer.getPoints() : null;
                        Double moeglichePunkte = q.getPunkte();
                        punkteSoll = punkteSoll + ( moeglichePunkte!= null ? moeglichePunkte :0.0 );
                        if (punkteDesSchuelers == null || punkteIst == null) { punkteIst = null; } else { punkteIst += punkteDesSchuelers; }
                    }
                    double prozent=0;
                    // Percentage is computed only when achieved points are known and the maximum
                    // is positive, which avoids dividing by zero; e.g. 7.5 of 10 gives 75.0.
                    if (punkteIst != null && punkteSoll > 0) { prozent = punkteIst / punkteSoll * 100; }

                    String testGegenstand= Tex.stringToTex(testData.gegenstand);
                    String testKlasse= Tex.stringToTex(testData.klasse);
                    String testGruppe = Tex.stringToTex(student.getTestGruppe());
                    String testNr = Tex.stringToTex(testData.test.getName());
                    String testSchuelerName = Tex.stringToTex(student.getName());
                    String testDatum = Datum.formatSimple(testData.test.getTestDatum());
                    // Shows only the maximum when achieved points are unknown, otherwise "achieved
                    // / maximum", both formatted by Werte.doubleToString.
                    String testPunkte = ""+punkteSoll;
                    try {
                        if (punkteIst != null) {
                            testPunkte = Werte.doubleToString(punkteIst) +" / "+ Werte.doubleToString(punkteSoll);
                        }
                    } catch (Exception ignored) {}
                    String testProzent = "";
                    if (punkteIst != null && punkteSoll > 0) {
                        // Rounds half up by adding 0.5 before truncating, e.g. 74.6 gives 75,
                        // followed by the \textdiscount macro.
                        testProzent = "" + (int)((prozent+0.5))+"\\textdiscount";
                    }
                    String testNote = versuch != null ? Tex.stringToTex(versuch.getNote()) : "";
                    data.add("\\pagebreak\n"+
                            Tex.generateTestKopf(testGegenstand, testKlasse, testGruppe, testNr, testSchuelerName, testDatum, testPunkte, testProzent, testNote));
                    // Second pass renders the questions; numbering and the filbreak spacing
                    // restart for every student.
                    int bspNr=0;
                    String filbreak = "\n\n";
                    for (TestFragenStudentDto testfrage : student.getStudentFragen()) {
                        int idTd = testfrage.getIdTd();
                        TestAntwortDto answer = testData.testDetails.get(idTd).getAnswer();
                        DetailResultlDto detail = testData.testDetails.get(idTd).getDetail();
                        int idTestFrage = detail.getIdTestFrage();
                        ExportQuestionV1 q = testData.questions.get(idTestFrage);
                        Double punkteDesSchuelers =  answer!= null ? answer.getPoints() : null;
                        double moeglichePunkte = q.getPunkte();
                        String bspName = Tex.stringToTex(q.getName());
                        String pointsColor = "{\\color{blue}";
                        String pointsSoll = ""+moeglichePunkte;
                        String pointsIst = "";
                        if (punkteDesSchuelers!= null) {
                            // Achieved points are printed with two decimals in absolute precision
                            // and stay empty when the answer has no points.
                            pointsIst = ""+Werte.doubleToString(punkteDesSchuelers, new PrintPrecision(PrintPrecision.PRECISIONMODE.ABS, 2),false);
                        }
                        boolean line = true;
                        bspNr++;
                        // idTD is replaced per question with the detail id, so the question
                        // service renders this student's variant and answer rather than a dataset
                        // number.
                        idTD = detail.getId();
                        // Shows the running number and the detail's BpNr, e.g. the third question
                        // with BpNr 5 prints as "3(5)".
                        String beispielNummer = bspNr+"("+detail.getBpNr()+")";
                        data.add(filbreak +
                                Tex.generateBspKopf(beispielNummer, bspName, pointsColor, pointsSoll, pointsIst, line));
                        filbreak="\\filbreak\n";
                        try {
                            // In "student" mode multichoice and matching questions are replaced by
                            // a notice and continue skips the rendering; every other type falls
                            // through to questionToTex.
                            switch (q.getQuestionType()) {
                                case "MoodleMultichoice":
                                case "MoodleMatching":
                                    if (mode.equals("student")) {
                                        data.add("EINSICHTNAHME - nicht dargestellt!\n\n");
                                        continue;
                                    }
                                    break;
                                case "MoodleCalculated":
                                case "MoodleClozeCalc":
                                case "MoodleEssay":
                                default:
                            }
                            // Dataset 0 and no multiple-dataset flag, because the student's
                            // variant is selected through idTD.
                            questionToTex(serviceThread, data, q, false, 0, mode, idTD);
                        } catch (Exception ex) {
                            // Catches any exception, not only runtime ones, so one broken question
                            // never stops the remaining students.
                            data.add("FEHLER - Question (" + q.getName() + ") kann nicht geladen werden!\n");
                        }
                    }
                }
            }
            // The end fragment is added once after all students or blank groups.
            data.add(texEnd);
        } else if (serviceThread.exportDto == null) {
            // A null or unsupported payload is reported through the thread's error method.
            serviceThread.error("exportDto is null!");
        } else {
            serviceThread.error(serviceThread.exportDto.getClass()+" noch nicht druckbar");
        }


        // prüfe alle Bilder
        for(int i=0;i<data.size();i++) {
            // Every chunk is passed through checkImage before writing, so missing images become
            // text instead of LaTeX errors.
            String line = data.get(i);
            data.set(i,checkImage(line,mainPath));
        }

        // Files.write stores each list element followed by a line separator, using UTF-8 by
        // default.
        try { Files.write(main.toPath(), data);
        } catch (IOException e) {
            serviceThread.error("Cannot write main.tex");
        }
        return;
    }

    /**
     * The greedy pre group makes the match land on the last includegraphics in the text; DOTALL
     * lets it span multi-line chunks, the [options] part is optional and the file name runs up to
     * the first closing brace.
     */
    private static final Pattern graphicsPattern = Pattern.compile("^(?<pre>.*)(?<ig>\\\\includegraphics(\\[[^\\]]*\\])?\\{)(?<datei>[^\\}]*)\\}(?<suf>.*)$",Pattern.DOTALL);

    /**
     * Keeps each includegraphics whose file exists relative to mainPath and replaces the others
     * with a "(Image … not found!)" note.
     */
    private String checkImage( String line , String mainPath) {
        if (line.contains("includegraphics")) {
            System.out.println("found");
        }
        // Example: for "a \includegraphics[width=3cm]{img/x.png} b" pre is "a ", ig
        // "\includegraphics[width=3cm]{", datei "img/x.png" and suf " b".
        Matcher m = graphicsPattern.matcher(line);
        if (m.find()) {
            // Recursing on pre handles earlier occurrences in the same text; each call works on a
            // strictly shorter string, so the recursion ends.
            String pre = checkImage(m.group("pre"),mainPath);
            String ig  = m.group("ig");
            String datei  = m.group("datei");
            String suf  = checkImage(m.group("suf"),mainPath);

            // The path is resolved against the tex folder, the same folder pdflatex runs in.
            File f = new File(mainPath+datei);
            // The closing brace consumed by the pattern is added back when the reference is kept.
            if (f.exists()) { return  pre+ig+datei+"}"+suf; }
            else { return pre + " (Image "+datei+" not found!) " + suf; }
        }
        return line;
    }


    /**
     * Fetches one question's LaTeX from the question service, extracts embedded images into imgDir
     * and appends the remaining text as a single chunk; failures are thrown as RuntimeException
     * and each caller turns them into an error line.
     */
    private void questionToTex(ExportServiceThread serviceThread, List<String> data, ExportQuestionV1 q, boolean multipleDatasets, int ds,String mode,int idTD) {
        QuestionRestService questionService=serviceThread.getQuestionService();
        if (questionService==null) serviceThread.error("Question-Service kann nicht geladen werden!");
        // Frage lesen und TexCode erzeugen
        DtoAndMsg<String> texcode=questionService.loadTexCode(q.getId(),ds,mode,idTD,serviceThread.school );
        // A null reply and a reply failing checkOk are both logged as critical and thrown; the
        // message includes the service's text when there is one.
        if (texcode==null || !texcode.checkOk() ) {
            String msg = "";
            if (texcode==null) {
                msg = "Cannot build texcode in Question-Service";
            } else {
                msg = "Cannot build texcode in Question-Service -> "+texcode.getMsg().getMeldung();
            }
            serviceThread.easyLeTToLogger.logMessageCritical(msg);
            throw new RuntimeException(msg);
        } else {
            if (multipleDatasets) { data.add("\\textbf{Angabe Nr. "+ds+"}\n\n"); }
            // Lines of the form "%@@IMAGE@@name=<data>" are TeX comments carrying an image; they
            // are written to disk and dropped from the text, while all other lines are kept with a
            // newline.
            String[] lines = texcode.getData().split("\n");
            StringBuilder sb = new StringBuilder();
            // Group 1 is the file name up to the first '=' and group 2 is everything after it.
            Pattern pattern = Pattern.compile("^\\s*%@@IMAGE@@([^=]*)=(.*)$");
            for ( String line: lines ) {
                Matcher m;
                if ((m = pattern.matcher(line)).find()) {
                    String filename = m.group(1);
                    String base64 = m.group(2);
                    File outFile = new File(serviceThread.imgDir.getAbsolutePath()+"/"+filename);
                    // A name that resolves outside imgDir, e.g. one containing "../", is logged
                    // and not written; a save failure is also only logged.
                    if (!isInsideDirectory(serviceThread.imgDir, outFile)) serviceThread.easyLeTToLogger.logMessageCritical("cannot save Base64-Image");
                    else if (!ImageMethods.saveBase64Image(base64,outFile)) serviceThread.easyLeTToLogger.logMessageCritical("cannot save Base64-Image");
                } else {
                    sb.append(line+"\n");
                }
            }
            // The question's whole body is added as one chunk, so checkImage later sees all of its
            // includegraphics lines together.
            data.add(sb.toString());
            if (multipleDatasets) { data.add("\\newpage\n"); }
        }
        return;
    } // end of questionToTex

    /**
     * Canonical paths resolve ".." and symbolic links, and Path.startsWith compares whole name
     * elements, so ".../img2/x" does not count as inside ".../img"; an IOException counts as
     * outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            return file.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath());
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Writes one category and, when print_rekursiv is set, its subcategories depth-first, using
     * ebene to choose the heading level.
     */
    private void toTex(ExportServiceThread serviceThread, List<String> data, ExportCategoryV1 category, boolean mehrereDatasets, int ds, String mode, int idTD,int ebene) {
        // The print flags are read again on every recursive call, so all levels follow the same
        // settings.
        boolean rekursiv =serviceThread.getParam("print_rekursiv").equalsIgnoreCase("true");
        boolean newpage =serviceThread.getParam("print_newPage").equalsIgnoreCase("true");
        boolean printline =serviceThread.getParam("print_line").equalsIgnoreCase("true");

        serviceThread.easyLeTToLogger.logMessage("Category-Export: "+category.getName());
        // The dataset heading is printed only for the top call; recursive calls pass false.
        if (mehrereDatasets) { data.add("\\textbf{Angabe Nr. "+ds+"}\n\n"); }
        // When calcQuestionAnzahl(true) reports zero, only a notice is written and the method
        // returns before any heading or subcategory is produced.
        if (category.calcQuestionAnzahl(true)==0) {
            // Ist keine Frage vorhanden weiter springen
            data.add("keine Fragen in dieser Kategorie\n\n");
            return;
        }
        // -1 prints no heading, 0 a chapter, 1 a section, 2 a subsection, and any level above 2 a
        // subsubsection.
        switch (ebene) {
            case 0 : data.add("\\chapter{"+Tex.stringToTex(category.getName(),false)+"}\n"); break;
            case 1 : data.add("\\section{"+Tex.stringToTex(category.getName(),false)+"}\n"); break;
            case 2 : data.add("\\subsection{"+Tex.stringToTex(category.getName(),false)+"}\n"); break;
            default: if (ebene>1) {data.add("\\subsubsection{"+Tex.stringToTex(category.getName(),false)+"}\n"); }
        }
        int nr = 0;
        for (ExportQuestionV1 q : category.getQuestions()) {
            serviceThread.easyLeTToLogger.logMessage("Question-Export: "+q.getName());
            // Checked before each question so a requested export abort takes effect between
            // questions.
            LettoTimer.checkInterrupt(); // Falls eine Exportunterbrechung angefordert wurde wird diese jetzt ausgeführt
            nr++;
            // Question numbering restarts at 1 in every category.
            data.add("\\textbf{("+nr+") "+Tex.stringToTex(q.getName(),false)+"}\n\n");
            try {
                questionToTex(serviceThread, data, q, false, ds, mode, idTD);
            } catch (RuntimeException ignored) {
                data.add("FEHLER - Question ("+q.getName()+") kann nicht geladen werden!\n");
            }
            data.add("\n");
            // Optional full-width rule and page break after each question, controlled by
            // print_line and print_newPage.
            if (printline) { data.add("\\noindent\\makebox[\\linewidth]{\\rule{\\paperwidth}{0.6pt}}\n"); }
            data.add("\n");
            if (newpage) { data.add("\\newpage\n"); }
        }
        if (rekursiv) {
            for (ExportCategoryV1 c : category.getCategories()) {
                // Subcategories reuse the same dataset with the multiple-dataset flag off and one
                // level deeper.
                toTex(serviceThread, data, c, false, ds, mode, 0, ebene+1);
            }
        }
        // One page break closes each dataset's run through the tree.
        if (mehrereDatasets) { data.add("\\newpage\n"); }
        serviceThread.easyLeTToLogger.logMessage("Category-Export finished: "+category.getName());
    } // end of toTex

    // liest aus dem String dsDef die zu druckenden Datasets
    private List<Integer> getDatasetNumbers(ExportServiceThread serviceThread, String dsDef) {
        // Parses a 1-based selection into 0-based dataset indexes; e.g. "1;3, 5-7" becomes
        // "1,3,5-7" and then [0, 2, 4, 5, 6].
        List<Integer> erg = new ArrayList<>();
        String t=dsDef.replaceAll(";", ",");
        t=t.replaceAll("\\s", "");
        // "all" anywhere in the text selects the 40 indexes 0 to 39 and ignores everything else.
        if (t.contains("all")) {
            // alle Datasets
            for (int i=0;i<40;i++) erg.add(i);
        } else {
            // nur spezifische Datasets
            try {
                String [] p= t.split(",");
                for (int i=0;i<p.length;i++) {
                    if ( p[i].contains("-") ) {
                        // von-bis
                        int b = Integer.parseInt(p[i].split("-")[0]);
                        int e = Integer.parseInt(p[i].split("-")[1]);
                        // Ranges are inclusive; a reversed range such as "7-5" adds nothing.
                        for (int j=b;j<=e;j++) erg.add(j-1);
                    } else {
                        // einzeln
                        erg.add(Integer.parseInt(p[i])-1);
                    }
                }
            } catch (NumberFormatException e) {
                // On a parse error the indexes read before the bad entry are kept, e.g. "2,x"
                // returns [1].
                serviceThread.easyLeTToLogger.logMessageCritical("Fehler bei der Eigabe der Seitenzahlen!<br>Bitte Geben Sie die Seiten in der Form 1,3,5-7,... ein.");
            }
        }
        return erg;
    } // end of getDatasetNumbers

}
