/*
 * Round-trips one fixed question through the lto and json export targets and the matching import
 * modes. It also covers automatic format detection, inline and base64 content, the jsonfile option
 * and the error messages for unreadable data. question() builds both the payload and the expected
 * result, and each import is compared with a fresh copy. Exported files are read back from
 * STORAGE, the disk root under which the service's file paths such as /export/export/<id>/data.lto
 * lie. The last tests check the enum and XML escape helpers that the LTO format relies on.
 */
package at.letto.exportservice;

import static org.assertj.core.api.Assertions.assertThat;

import at.letto.export.dto.ExportResultDto;
import at.letto.export.dto.FileTransferDto;
import at.letto.export.dto.ImportResultDto;
import at.letto.export.dto.questions.ExportAnswerV1;
import at.letto.export.dto.questions.ExportDatasetDefinitionV1;
import at.letto.export.dto.questions.ExportLettoFileV1;
import at.letto.export.dto.questions.ExportLettoTextV1;
import at.letto.export.dto.questions.ExportQuestionCommentV1;
import at.letto.export.dto.questions.ExportQuestionV1;
import at.letto.export.dto.questions.ExportSubQuestionV1;
import at.letto.tools.JSON;
import at.letto.tools.enums.AntwortenMischen;
import at.letto.tools.enums.LueckentextMode;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.enums.Schwierigkeit;
import at.letto.tools.html.HTMLtool;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/** Targets lto and json, the import of LTO and JSON files, and the images of the imported LTO files. */
class LtoJsonTest extends ServiceTest {

    /**
     * Base64 content of the image attached to the fixture question.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8DAAMJgAgAZ9AL+q0FWvAAAAABJRU5ErkJggg==";
    /**
     * Expected name stem of the stored image; the store names the file <stem>.png.
     */
    static final String PNG_MD5 = "a56047940cd1a3341e6de828ad008e76";
    /**
     * Disk root that the service's relative file paths are resolved against.
     */
    static final String STORAGE = "/opt/letto/docker/storage";

    /**
     * Builds a MoodleClozeCalc question with two texts, an image in the first text, two
     * sub-questions and one dataset; each call returns a new, equal object, so it serves as both
     * payload and expected value.
     */
    static ExportQuestionV1 question() {
        ExportQuestionV1 q = new ExportQuestionV1();
        q.setId(7);
        q.setName("Kreis");
        q.setQuestionType("MoodleClozeCalc");
        q.setSingle("SingleChoice");
        q.setShuffleAnswers("Nicht_mischen");
        q.setPunkte(2);
        q.setAbzug("25%");
        q.getLettoTexte().add(text("<p>Fläche für r={r}: [[1]] [[2]]</p>"));
        q.getLettoTexte().add(text("<p>A = r^2 pi</p>"));
        ExportLettoFileV1 img = new ExportLettoFileV1(3, new FileTransferDto(), "png", 50, "Prozent", 20, "Kreis", "Bild", "", "kreis.png");
        // The constructor receives an empty FileTransferDto, which is then filled with the image
        // bytes as base64.
        img.getFile().setBase64Content(PNG);
        q.getLettoTexte().get(0).getFiles().add(img);
        q.getSubQuestions().add(sub(11, "NUMERICAL", "Mischen", "Schwer", "12.57", "0"));
        q.getSubQuestions().add(sub(12, "MULTICHOICE", "Nicht_mischen", "Leicht", "ja", "nein"));
        ExportDatasetDefinitionV1 ds = new ExportDatasetDefinitionV1();
        ds.setStatus("private");
        ds.setName("r");
        ds.setType("calculated");
        ds.setMinimum("1");
        ds.setMaximum("5");
        ds.setItemcount(3);
        ds.setItems("1;2;3");
        q.getDatasetDefinitions().add(ds);
        return q;
    }

    static ExportLettoTextV1 text(String s) {
        ExportLettoTextV1 t = new ExportLettoTextV1();
        t.setFormat("html");
        t.setText(s);
        return t;
    }

    /**
     * The first answer gets fraction 100 and every later one 0; sub(11, ..., "12.57", "0") makes
     * 12.57 the correct answer. Each answer gets feedback "fb " plus its text and the unit m.
     */
    static ExportSubQuestionV1 sub(long id, String mode, String shuffle, String difficulty, String... answers) {
        ExportSubQuestionV1 sq = new ExportSubQuestionV1();
        sq.setId(id);
        sq.setName("" + id);
        sq.setGrade(1);
        sq.setMode(mode);
        sq.setShuffleAnswers(shuffle);
        sq.setSchwierigkeit(difficulty);
        for (String s : answers) {
            ExportAnswerV1 a = new ExportAnswerV1();
            a.setText(s);
            a.setFeedback("fb " + s);
            a.setFraction(sq.getAnswers().isEmpty() ? 100 : 0);
            a.setEinheit("m");
            sq.getAnswers().add(a);
        }
        return sq;
    }

    /** exports question() with the target and answers the generated file */
    FileTransferDto exported(String target) {
        // Exports synchronously and checks that the file is named data.<target> in the job folder.
        // It returns a DTO with only that path, so the import reads the file from storage.
        ExportResultDto r = exportSync(question(), "LtoJsonTest-" + target, "target", target);
        assertThat(r.getResult()).as(r.getMsg()).isEqualTo("OK");
        assertThat(r.getGeneratedFile().getFilePath()).isEqualTo("/export/export/LtoJsonTest-" + target + "/data." + target);
        FileTransferDto f = new FileTransferDto();
        f.setFilePath(r.getGeneratedFile().getFilePath());
        return f;
    }

    static FileTransferDto content(FileTransferDto file, boolean base64) throws Exception {
        // a hand-written JSON file names only the top class
        String s = Files.readString(Path.of(STORAGE + file.getFilePath())).replace("\"className\":\"" + ExportSubQuestionV1.class.getName() + "\",", "");
        // Wraps the file text either as plain content or as base64 of its UTF-8 bytes.
        FileTransferDto f = new FileTransferDto();
        if (base64) f.setBase64Content(Base64.getEncoder().encodeToString(s.getBytes("UTF-8")));
        else f.setContent(s);
        return f;
    }

    /** the imported question equals question(), and its image is stored once in the image store with its URL */
    static void assertLtoQuestion(ImportResultDto r) {
        // as(r.getMsg()) prints the service message if the result is not OK.
        assertThat(r.getResult()).as(r.getMsg()).isEqualTo("OK");
        ExportQuestionV1 q = (ExportQuestionV1) r.getImportDto();
        // The file object is left out of the comparison, because the import replaces the embedded
        // base64 image with a stored file.
        assertThat(q).usingRecursiveComparison().ignoringFields("lettoTexte.files.file").isEqualTo(question());
        FileTransferDto img = q.getLettoTexte().get(0).getFiles().get(0).getFile();
        assertThat(img.getFilePath()).isEqualTo("/images/" + PNG_MD5 + ".png");
        assertThat(img.getUrl()).endsWith("/images/" + PNG_MD5 + ".png");
        // Exactly one matching file shows that the image is stored once, even though several tests
        // import the same image.
        assertThat(new File(STORAGE + "/images").list((d, n) -> n.startsWith(PNG_MD5))).containsExactly(PNG_MD5 + ".png");
        assertThat(Base64.getEncoder().encodeToString(readAll(img.getFile()))).isEqualTo(PNG);
    }

    /**
     * Turns the checked IOException into an unchecked one, so the read can sit inside an assertion
     * expression.
     */
    static byte[] readAll(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void ltoRoundTripStoresTheImage() {
        // Imports by file path with mode lto.
        assertLtoQuestion(importSync(exported("lto"), "LtoJsonTest-ltoin", "mode", "lto"));
    }

    @Test
    void jsonRoundTrip() {
        // Imports the exported JSON by file path with mode json.
        ImportResultDto r = importSync(exported("json"), "LtoJsonTest-jsonin", "mode", "json");
        assertThat(r.getResult()).as(r.getMsg()).isEqualTo("OK");
        // JSON keeps the image embedded as base64
        assertThat(r.getImportDto()).usingRecursiveComparison().ignoringFields("lettoTexte.files.file.file").isEqualTo(question());
    }

    @Test
    void questionWithNullCommentIconAndDifficultyIsWritten() throws Exception {
        ExportQuestionV1 q = question();
        // Comment with a null icon, and a first sub-question without a difficulty.
        q.setQuestionComment(new ExportQuestionCommentV1(0, 7, "prüfen", null));
        q.getSubQuestions().get(0).setSchwierigkeit(null);
        ExportResultDto r = exportSync(q, "LtoJsonTest-nulls", "target", "lto");
        assertThat(r.getResult()).as(r.getMsg()).isEqualTo("OK");
        String lto = Files.readString(Path.of(STORAGE + r.getGeneratedFile().getFilePath()));
        // The name is written in CDATA, and the null icon becomes an empty element.
        assertThat(lto).contains("<name><![CDATA[Kreis]]></name>", "<questionCommentIcon/>");
        // Two parts after the split mean exactly one schwierigkeit element, so the sub-question
        // without a difficulty writes none.
        assertThat(lto.split("<schwierigkeit>")).hasSize(2);
    }

    @Test
    void autoModeFromContentAndBase64Content() throws Exception {
        // Mode auto detects LTO from inline content.
        assertLtoQuestion(importSync(content(exported("lto"), false), "LtoJsonTest-autoc", "mode", "auto"));
        // the root tag may be written over several lines
        FileTransferDto split = content(exported("lto"), false);
        split.setContent(split.getContent().replace("<letto mode=", "<letto\n   mode="));
        assertLtoQuestion(importSync(split, "LtoJsonTest-autos", "mode", "auto"));
        // No mode is given; the JSON comes as base64 and is still read back to an equal question.
        ImportResultDto r = importSync(content(exported("json"), true), "LtoJsonTest-autob");
        assertThat(r.getImportDto()).usingRecursiveComparison().ignoringFields("lettoTexte.files.file.file").isEqualTo(question());
    }

    @Test
    void jsonfileWritesDataJson() throws Exception {
        // jsonfile=true makes the LTO import also write its result as data.json in the import job
        // folder.
        ImportResultDto r = importSync(content(exported("lto"), false), "LtoJsonTest-jsonfile", "mode", "lto", "jsonfile", "true");
        assertThat(r.getResult()).as(r.getMsg()).isEqualTo("OK");
        assertThat(r.getGeneratedFile().getFilePath()).isEqualTo("/export/import/LtoJsonTest-jsonfile/data.json");
        // The written JSON must read back to the fixture question.
        Object data = JSON.jsonToObj(new File(STORAGE + r.getGeneratedFile().getFilePath()), ExportQuestionV1.class);
        assertThat(data).usingRecursiveComparison().ignoringFields("lettoTexte.files.file").isEqualTo(question());
    }

    @Test
    void importWithoutReadableDataFails() {
        // A DTO with no content, path or base64 gives the no-data message.
        ImportResultDto r = importSync(new FileTransferDto(), "LtoJsonTest-nodata", "mode", "lto");
        assertThat(r.getResult()).isEqualTo("ERROR");
        assertThat(r.getMsg()).isEqualTo("Daten könne nicht importiert werden da keine Daten vorhanden sind!");
        FileTransferDto broken = new FileTransferDto();
        // An unclosed question element makes the XML parser fail.
        broken.setContent("<letto mode=\"101\"><question>");
        r = importSync(broken, "LtoJsonTest-broken", "mode", "lto");
        assertThat(r.getResult()).isEqualTo("ERROR");
        assertThat(r.getMsg()).startsWith("Ein XML-Parser-Fehler ist aufgetreten");
        // Truncated JSON is reported as an invalid format.
        broken.setContent("{\"name\":");
        r = importSync(broken, "LtoJsonTest-brokenjson", "mode", "json");
        assertThat(r.getResult()).isEqualTo("ERROR");
        assertThat(r.getMsg()).isEqualTo("Die Datei hat ein ungültiges Format!");
    }

    @Test
    void continueOnAFinishedImportFails() {
        // This import ends at once without data, so the job is never waiting for a selection.
        importSync(new FileTransferDto(), "LtoJsonTest-continue");
        ImportResultDto r = importFile(new FileTransferDto(), "LtoJsonTest-continue", params("cmd", "continue"));
        assertThat(r.getResult()).isEqualTo("ERROR");
        assertThat(r.getMsg()).isEqualTo("Import is not in selection mode!");
    }

    @Test
    void enumsReadBackWhatTheLtoWriterStores() {
        // Each value must come back from its stored number: the ordinal for the first three enums,
        // getId for the other two.
        for (QuestionType t : QuestionType.values()) assertThat(QuestionType.getType(t.ordinal())).isEqualTo(t);
        for (LueckentextMode m : LueckentextMode.values()) assertThat(LueckentextMode.getType(m.ordinal())).isEqualTo(m);
        for (SQMODE m : SQMODE.values()) assertThat(SQMODE.parse(m.ordinal())).isEqualTo(m);
        for (AntwortenMischen a : AntwortenMischen.values()) assertThat(AntwortenMischen.getType(a.getId())).isEqualTo(a);
        for (Schwierigkeit s : Schwierigkeit.values()) assertThat(Schwierigkeit.getType(s.getId())).isEqualTo(s);
        // toString gives the constant name.
        assertThat(Schwierigkeit.Schwer.toString()).isEqualTo("Schwer");
    }

    @Test
    void enumsParseNamesAndMoodleWords() {
        // getType accepts enum names and Moodle type words, for example multianswer for
        // MoodleCloze.
        assertThat(QuestionType.getType("MoodleEssay")).isEqualTo(QuestionType.MoodleEssay);
        assertThat(QuestionType.getType("multichoice")).isEqualTo(QuestionType.MoodleMultichoice);
        assertThat(QuestionType.getType("multianswer")).isEqualTo(QuestionType.MoodleCloze);
        assertThat(QuestionType.getType("match")).isEqualTo(QuestionType.MoodleMatching);
        assertThat(QuestionType.getType("calculatedsimple")).isEqualTo(QuestionType.MoodleCalculated_Simple);
        // SQMODE.parse accepts short codes such as NM and MCV, the alias MULTIRESPONSE_HS and
        // lower-case Moodle words.
        assertThat(SQMODE.parse("NM")).isEqualTo(SQMODE.NUMERICAL);
        assertThat(SQMODE.parse("MW")).isEqualTo(SQMODE.SHORTANSWER);
        assertThat(SQMODE.parse("MCV")).isEqualTo(SQMODE.MULTICHOICE_V);
        assertThat(SQMODE.parse("MULTIRESPONSE_HS")).isEqualTo(SQMODE.MULTIRESPONSE);
        assertThat(SQMODE.parse("multichoice")).isEqualTo(SQMODE.MULTICHOICE);
    }

    @Test
    void xmlHelpersInvertEachOther() {
        String s = "<p class=\"a\">x < 3 & y > 'z'</p>";
        // All five XML special characters, including both quote kinds, are turned into entities.
        assertThat(HTMLtool.StringToXML(s)).isEqualTo("&lt;p class=&quot;a&quot;&gt;x &lt; 3 &amp; y &gt; &apos;z&apos;&lt;/p&gt;");
        assertThat(HTMLtool.XMLToString(HTMLtool.StringToXML(s))).isEqualTo(s);
        // Only one level of escaping is undone: &amp;lt; becomes &lt;, not <.
        assertThat(HTMLtool.XMLToString("&amp;lt;")).isEqualTo("&lt;");
    }
}
