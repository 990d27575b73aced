/*
 * Exports category trees to Moodle XML and imports them again, and also imports a hand-written
 * Moodle file from the test resources. roundTrip passes only a category's id, name and
 * subcategories. The questions in the result come from the data held for that id, which is why one
 * image is compared with STUB's store entry for id 70. Checks cover question types, scores,
 * answers with fractions and feedback, cloze gap markers, units, embedded images, calculated
 * datasets and tolerances. Further checks cover a pdf link, and the error for exporting a question
 * that has no category.
 */
package at.letto.exportservice;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import at.letto.export.dto.ExportResultDto;
import at.letto.export.dto.FileTransferDto;
import at.letto.export.dto.ImportResultDto;
import at.letto.export.dto.category.ExportCategoryV1;
import at.letto.export.dto.questions.ExportAnswerV1;
import at.letto.export.dto.questions.ExportDatasetDefinitionV1;
import at.letto.export.dto.questions.ExportLettoFileV1;
import at.letto.export.dto.questions.ExportLettoTextV1;
import at.letto.export.dto.questions.ExportQuestionV1;
import at.letto.export.dto.questions.ExportSubQuestionV1;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Moodle XML: export of a category tree (target moodlexml) and import of Moodle XML files. */
class MoodleXmlTest extends ServiceTest {

    /**
     * Base64 image content expected in both images of the hand-written file.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8DAAMJgAgAZ9AL+q0FWvAAAAABJRU5ErkJggg==";

    /**
     * Builds a category with its direct subcategories and no questions.
     */
    private static ExportCategoryV1 category(int id, String name, ExportCategoryV1... sub) {
        ExportCategoryV1 c = new ExportCategoryV1();
        c.setId(id);
        c.setName(name);
        c.getCategories().addAll(List.of(sub));
        return c;
    }

    /** exports the category of the stand-in to Moodle XML and imports the file again */
    private ExportCategoryV1 roundTrip(ExportCategoryV1 cat, String id) throws Exception {
        // Exports the tree synchronously; the file must be data.xml in the job folder and contain
        // a quiz root.
        ExportResultDto r = exportSync(cat, "MoodleXmlTest-" + id, "target", "moodlexml");
        assertThat(r.getResult()).as(r.getMsg()).isEqualTo("OK");
        assertThat(r.getGeneratedFile().getFilePath()).isEqualTo("/export/export/MoodleXmlTest-" + id + "/data.xml");
        assertThat(Files.readString(Path.of(FileTransferDto.STORAGE_ROOT + r.getGeneratedFile().getFilePath()))).contains("<quiz");
        FileTransferDto file = new FileTransferDto();
        file.setFilePath(r.getGeneratedFile().getFilePath());
        // Imports the exported file by its path in moodlexml mode and returns the top category.
        ImportResultDto i = importSync(file, "MoodleXmlTest-" + id + "-import", "mode", "moodlexml");
        assertThat(i.getResult()).as(i.getMsg()).isEqualTo("OK");
        return (ExportCategoryV1) i.getImportDto();
    }

    /**
     * Returns the answers of sub-question number sq, counted from 0.
     */
    private static List<ExportAnswerV1> answers(ExportQuestionV1 q, int sq) {
        return q.getSubQuestions().get(sq).getAnswers();
    }

    @Test
    void categoryExportedAsMoodleXmlImportsBackTheSame() throws Exception {
        // Category 70 with subcategory 71; their questions come from the data held for these ids.
        ExportCategoryV1 cat = roundTrip(category(70, "Moodle-Export", category(71, "Moodle-Rechnen")), "roundtrip");

        assertThat(cat.getName()).isEqualTo("Moodle-Export");
        assertThat(cat.getCategories()).extracting(ExportCategoryV1::getName).containsExactly("Moodle-Rechnen");
        ExportQuestionV1 mc = cat.getQuestions().get(0);
        assertThat(mc.getName()).isEqualTo("Hauptstadt");
        assertThat(mc.getQuestionType()).isEqualTo("MoodleMultichoice");
        assertThat(mc.getPunkte()).isEqualTo(2.0);
        // The penalty comes back as "0.5" and the points as 2.0.
        assertThat(mc.getAbzug()).isEqualTo("0.5");
        assertThat(mc.getSingle()).isEqualTo("SingleChoice");
        // The image is referenced in the text by the marker [IMG0].
        assertThat(mc.getLettoTexte().get(0).getText()).isEqualTo("<p>Welche Stadt zeigt das Bild? [IMG0]</p>");
        assertThat(answers(mc, 0)).extracting(ExportAnswerV1::getText, ExportAnswerV1::getFraction, ExportAnswerV1::getFeedback)
                .containsExactly(tuple("Wien", 100.0, "richtig"), tuple("Graz", 0.0, ""), tuple("Linz", 0.0, ""));
        ExportLettoFileV1 image = mc.getLettoTexte().get(0).getFiles().get(0);
        // The image as held in STUB's store for category 70, used to show that the content
        // survives the round trip.
        ExportLettoFileV1 sent = STUB.getStore().getCategories().stream().filter(c -> c.getId() == 70).findFirst().orElseThrow()
                .getQuestions().get(0).getLettoTexte().get(0).getFiles().get(0);
        assertThat(image.getFilename()).isEqualTo("stadt.png");
        assertThat(image.getTagWidth()).isEqualTo(30);
        assertThat(image.getTagAlt()).isEqualTo("Stadt");
        assertThat(image.getFile().getBase64Content()).isEqualTo(sent.getFile().getBase64Content());

        List<ExportQuestionV1> sub = cat.getCategories().get(0).getQuestions();
        assertThat(sub).extracting(ExportQuestionV1::getName, ExportQuestionV1::getQuestionType)
                .containsExactly(tuple("Lückentext", "MoodleCloze"), tuple("Strecke", "MoodleNumerical"));
        ExportQuestionV1 cloze = sub.get(0);
        // Cloze gaps become markers <Q0>, <Q1>, named after the sub-questions.
        assertThat(cloze.getLettoTexte().get(0).getText()).isEqualTo("<p>2+2 = <Q0>, Farbe des Himmels: <Q1></p>");
        assertThat(cloze.getSubQuestions()).extracting(ExportSubQuestionV1::getName, ExportSubQuestionV1::getGrade, ExportSubQuestionV1::getMode)
                .containsExactly(tuple("Q0", 1.0, "NUMERICAL"), tuple("Q1", 2.0, "MULTICHOICE"));
        assertThat(answers(cloze, 0)).extracting(ExportAnswerV1::getText, ExportAnswerV1::getFraction, ExportAnswerV1::getFeedback)
                .containsExactly(tuple("4", 100.0, "gut"));
        assertThat(answers(cloze, 1)).extracting(ExportAnswerV1::getText, ExportAnswerV1::getFraction)
                .containsExactly(tuple("blau", 100.0), tuple("grün", 0.0));
        ExportQuestionV1 num = sub.get(1);
        assertThat(num.getLettoTexte().get(0).getText()).isEqualTo("<p>Wie weit fährt ein Auto in 2 h mit 50 km/h?</p>");
        // The unit km is split off from the numeric answer 100.
        assertThat(answers(num, 0)).extracting(ExportAnswerV1::getText, ExportAnswerV1::getFraction, ExportAnswerV1::getEinheit)
                .containsExactly(tuple("100", 100.0, "km"));
    }

    @Test
    void handWrittenMoodleFileImportsIntoItsCategories() throws Exception {
        FileTransferDto file = new FileTransferDto();
        // The file is read from the test resources and sent inline.
        file.setContent(Files.readString(Path.of("src/test/resources/moodle-handwritten.xml")));
        // mode auto: the root element quiz chooses the Moodle reader
        ImportResultDto i = importSync(file, "MoodleXmlTest-handwritten", "mode", "auto");
        assertThat(i.getResult()).as(i.getMsg()).isEqualTo("OK");

        ExportCategoryV1 physik = (ExportCategoryV1) i.getImportDto();
        assertThat(physik.getName()).isEqualTo("Physik");
        ExportQuestionV1 mc = physik.getQuestions().get(0);
        assertThat(mc.getName()).isEqualTo("Planeten");
        assertThat(mc.getQuestionType()).isEqualTo("MoodleMultichoice");
        assertThat(mc.getPunkte()).isEqualTo(2.0);
        assertThat(answers(mc, 0)).extracting(ExportAnswerV1::getText, ExportAnswerV1::getFraction, ExportAnswerV1::getFeedback)
                .containsExactly(tuple("Jupiter", 100.0, "Richtig"), tuple("Mars", 0.0, ""));

        assertThat(physik.getCategories()).extracting(ExportCategoryV1::getName).containsExactly("Mechanik");
        List<ExportQuestionV1> mechanik = physik.getCategories().get(0).getQuestions();
        assertThat(mechanik).extracting(ExportQuestionV1::getName, ExportQuestionV1::getQuestionType).containsExactly(
                tuple("Weg", "MoodleNumerical"), tuple("Einheit", "MoodleShortAnswer"), tuple("Lücken", "MoodleCloze"));
        // The numeric answer keeps 6 and its unit m as separate fields.
        assertThat(answers(mechanik.get(0), 0)).extracting(ExportAnswerV1::getText, ExportAnswerV1::getEinheit)
                .containsExactly(tuple("6", "m"));
        // the image element before the units, and an image given inline as data URI
        ExportLettoFileV1 weg = mechanik.get(0).getLettoTexte().get(0).getFiles().get(0);
        // Name under which the image element of the Weg question is imported.
        assertThat(weg.getFilename()).isEqualTo("bilder-Weg.png");
        assertThat(weg.getFile().getBase64Content()).isEqualTo(PNG);
        // The inline data URI image of the second question yields the same base64 content.
        assertThat(mechanik.get(1).getLettoTexte().get(0).getFiles().get(0).getFile().getBase64Content()).isEqualTo(PNG);
        assertThat(answers(mechanik.get(1), 0)).extracting(ExportAnswerV1::getText, ExportAnswerV1::getFraction)
                .containsExactly(tuple("Newton", 100.0), tuple("N", 50.0));
        ExportQuestionV1 cloze = mechanik.get(2);
        assertThat(cloze.getLettoTexte().get(0).getText()).isEqualTo("<p>Kraft = <Q0> mal <Q1></p>");
        assertThat(cloze.getSubQuestions()).extracting(ExportSubQuestionV1::getMode).containsExactly("SHORTANSWER", "MULTICHOICE");
        assertThat(answers(cloze, 1)).extracting(ExportAnswerV1::getText, ExportAnswerV1::getFraction)
                .containsExactly(tuple("Weg", 0.0), tuple("Beschleunigung", 100.0));
    }

    /** the calculated cloze type: its sub-questions, dataset definitions, tolerances and comment; a pdf link; a question alone can't be written */
    @Test
    void calculatedClozeKeepsSubQuestionsAndDatasets() throws Exception {
        // Category 3 holds a calculated cloze question and a numerical question.
        ExportCategoryV1 cat = roundTrip(category(3, "Algebra"), "clozecalc");
        ExportQuestionV1 calc = cat.getQuestions().get(0);
        assertThat(calc.getQuestionType()).isEqualTo("MoodleClozeCalc");
        assertThat(calc.getSubQuestions()).extracting(ExportSubQuestionV1::getName, ExportSubQuestionV1::getGrade,
                ExportSubQuestionV1::getMode, ExportSubQuestionV1::getSchwierigkeit)
                .containsExactly(tuple("x", 4.0, "NUMERICAL", "Mittel"), tuple("x2", 2.0, "NUMERICAL", "Schwer"));
        // The calculated answer keeps its formula and the tolerance string 1.0%.
        assertThat(answers(calc, 0)).extracting(ExportAnswerV1::getAnswer, ExportAnswerV1::getTolerance).containsExactly(tuple("-b/a", "1.0%"));
        assertThat(calc.getDatasetDefinitions()).extracting(ExportDatasetDefinitionV1::getName, ExportDatasetDefinitionV1::getMinimum,
                ExportDatasetDefinitionV1::getMaximum, ExportDatasetDefinitionV1::getItemcount)
                .containsExactly(tuple("a", "1", "9", 10), tuple("b", "1", "20", 10));
        ExportQuestionV1 num = cat.getQuestions().get(1);
        // The numerical question keeps its tolerance 0.01, and its comment keeps the icon BLOCKED.
        assertThat(answers(num, 0)).extracting(ExportAnswerV1::getTolerance).containsExactly("0.01");
        assertThat(num.getQuestionComment().getIcon()).isEqualTo("BLOCKED");

        // a pdf becomes a link whose text is the escaped file name
        ExportLettoFileV1 pdf = new ExportLettoFileV1(2, new FileTransferDto(), "pdf", 0, "Prozent", 0, "", "", "", "Zinsen & Raten.pdf");
        // Base64 content of the pdf file; the category id 0 follows on the next lines.
        pdf.getFile().setBase64Content("JVBERi0xLjEK");
        ExportLettoTextV1 text = new ExportLettoTextV1();
        text.setText("<p>Siehe [IMG0]</p>");
        text.getFiles().add(pdf);
        ExportQuestionV1 zins = new ExportQuestionV1();
        zins.setName("Zins");
        zins.getLettoTexte().add(text);
        ExportCategoryV1 zinsen = category(0, "Zinsen");
        zinsen.getQuestions().add(zins);
        ExportResultDto z = exportSync(zinsen, "MoodleXmlTest-pdf", "target", "moodlexml");
        // The & in the file name is escaped in both the download attribute and the link text.
        assertThat(Files.readString(Path.of(FileTransferDto.STORAGE_ROOT + z.getGeneratedFile().getFilePath())))
                .contains("download=\"Zinsen &amp; Raten.pdf\">Zinsen &amp; Raten.pdf</a>");

        ExportQuestionV1 alone = new ExportQuestionV1();
        alone.setName("allein");
        // Exporting a bare question to moodlexml returns ERROR in the result rather than a file.
        ExportResultDto r = exportSync(alone, "MoodleXmlTest-question", "target", "moodlexml");
        assertThat(r.getResult()).isEqualTo("ERROR");
        assertThat(r.getMsg()).isEqualTo("Moodle-XML-Zieldatei kann nicht geschrieben werden!");
    }
}
