/*
 * Tests the tex and pdf export targets. print sends a compilable LaTeX preamble, document start
 * and end pieces, a class and a subject through exportSync. Each export writes under
 * ROOT/export/export/TexExportTest-<id>; mainTex reads the generated tex/main.tex, and pdfText
 * extracts the text of output.pdf. The static builders create questions, files, categories, tests
 * and students. The stub's TeX code for each stored question supplies the printed texts and images
 * that the assertions look for.
 */
package at.letto.exportservice;

import static org.assertj.core.api.Assertions.assertThat;

import at.letto.export.dto.ExportResultDto;
import at.letto.export.dto.FileTransferDto;
import at.letto.export.dto.ImportExportDto;
import at.letto.export.dto.category.ExportCategoryV1;
import at.letto.export.dto.questions.ExportLettoFileV1;
import at.letto.export.dto.questions.ExportLettoTextV1;
import at.letto.export.dto.questions.ExportQuestionV1;
import at.letto.export.dto.tests.ExportTestStudentDto;
import at.letto.export.dto.tests.ExportTestV1;
import at.letto.export.dto.tests.TestFragenStudentDto;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

/** Targets tex and pdf: main.tex from the LaTeX pieces in the params and the question service's TeX code. */
class TexExportTest extends ServiceTest {

    /**
     * The result DTOs give file paths relative to this directory, so the tests prefix them with
     * ROOT.
     */
    static final String ROOT = "/opt/letto/docker/storage";
    /**
     * Base64 image content attached as a png file to a question text.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR42mP4z8AAAAMBAQD3A0FDAAAAAElFTkSuQmCC";
    /**
     * PDF source as ASCII text, base64-encoded in questionWithImageToPdf so a pdf file is attached
     * as well.
     */
    static final String PDF = "%PDF-1.1\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
            + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 20 20]>>endobj\ntrailer<</Root 1 0 R>>\n";

    /** export with the given target and a compilable preamble, begin and end of document */
    ExportResultDto print(ImportExportDto dto, String id, String target, String... kv) {
        // kv is appended after these defaults, and params() puts the pairs in order, so a repeated
        // key overrides its default. For example, latexErrorHandsOverLogAndSources replaces
        // docInitQuestionParameter. The \titel command defined here is used for category titles.
        List<String> p = new ArrayList<>(List.of("target", target, "print_datasets", "1",
                "docInitQuestionParameter", "\\documentclass{report}\\usepackage{graphicx}\\newcommand{\\titel}[1]{#1\\par}",
                "docInitTestParameter", "\\documentclass{article}\\usepackage{graphicx}\\usepackage{color}",
                "docStartParameter", "\\begin{document}", "docStartQuestionParameter", "\\begin{document}",
                "docStartTestParameter", "\\begin{document}", "docEndParameter", "\\end{document}",
                "klasse", "2A", "gegenstand", "Mathematik"));
        p.addAll(List.of(kv));
        // The prefix makes the export directory name that mainTex reads.
        return exportSync(dto, "TexExportTest-" + id, p.toArray(new String[0]));
    }

    static String mainTex(String id) throws Exception {
        return Files.readString(Path.of(ROOT, "export/export/TexExportTest-" + id, "tex/main.tex"));
    }

    static String pdfText(ExportResultDto r) throws Exception {
        // Checking OK first puts the export message into the failure report. pdftotext must be
        // installed; "-" sends its text to stdout.
        assertThat(r.getResult()).as(r.getMsg()).isEqualTo("OK");
        assertThat(r.getGeneratedFile().getFilename()).isEqualTo("output.pdf");
        Process p = new ProcessBuilder("pdftotext", "-layout", ROOT + r.getGeneratedFile().getFilePath(), "-").start();
        return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static ExportQuestionV1 question(int id, String name) {
        ExportQuestionV1 q = new ExportQuestionV1();
        q.setId(id);
        q.setName(name);
        return q;
    }

    static ExportLettoFileV1 file(String ext, String base64) {
        ExportLettoFileV1 f = new ExportLettoFileV1();
        f.setExtension(ext);
        // The filename already carries the extension.
        f.setFilename("bild." + ext);
        f.setFile(new FileTransferDto());
        f.getFile().setBase64Content(base64);
        return f;
    }

    static ExportCategoryV1 category(int id, String name, ExportCategoryV1... subs) {
        ExportCategoryV1 c = new ExportCategoryV1();
        c.setId(id);
        c.setName(name);
        c.getCategories().addAll(List.of(subs));
        return c;
    }

    static ExportTestV1 test(ExportTestStudentDto... students) {
        ExportTestV1 t = new ExportTestV1();
        t.setId(10);
        t.setName("Mathematiktest 1");
        t.getStudents().addAll(List.of(students));
        return t;
    }

    /**
     * Only idTd is set on each question entry.
     */
    static ExportTestStudentDto student(String name, String gruppe, int... idTds) {
        ExportTestStudentDto s = new ExportTestStudentDto();
        s.setName(name);
        s.setTestGruppe(gruppe);
        for (int idTd : idTds) {
            TestFragenStudentDto f = new TestFragenStudentDto();
            f.setIdTd(idTd);
            s.getStudentFragen().add(f);
        }
        return s;
    }

    @Test
    void questionWithImageToPdf() throws Exception {
        ExportQuestionV1 q = question(101, "Dreieck");
        ExportLettoTextV1 text = new ExportLettoTextV1();
        text.setId(7);
        text.getFiles().add(file("png", PNG));
        text.getFiles().add(file("pdf", Base64.getEncoder().encodeToString(PDF.getBytes(StandardCharsets.US_ASCII))));
        q.getLettoTexte().add(text);
        // Question 101 also carries its own stored text with dreieck.png, which the stub's TeX
        // code includes.
        String pdf = pdfText(print(q, "q", "pdf"));
        assertThat(pdf).contains("Dreieck", "Wie viele Ecken hat das abgebildete Dreieck?");
        assertThat(mainTex("q")).contains("\\includegraphics[width=0.4\\linewidth]{img/dreieck.png}");
        // the question's own images are converted to jpg for printing
        assertThat(new File(ROOT + "/export/export/TexExportTest-q/tex/img").list())
                .contains("dreieck.png", "Q101T7F0.jpg", "Q101T7F1.jpg");
    }

    @Test
    void questionToTexZipsSourcesAndImages() throws Exception {
        ExportResultDto r = print(question(101, "Dreieck"), "zip", "tex");
        assertThat(r.getResult()).isEqualTo("OK");
        assertThat(r.getGeneratedFile().getFilePath()).isEqualTo("/export/export/TexExportTest-zip/texsource.zip");
        try (ZipFile zip = new ZipFile(ROOT + r.getGeneratedFile().getFilePath())) {
            assertThat(zip.stream().map(ZipEntry::getName)).contains("tex/main.tex", "tex/img/dreieck.png");
        }
        // For a question, main.tex opens with docInitQuestionParameter, shows the name in bold,
        // and closes with docEndParameter plus a newline.
        assertThat(mainTex("zip")).startsWith("\\documentclass{report}").contains("\\textbf{Dreieck}").endsWith("\\end{document}\n");
    }

    @Test
    void categoryRekursivGivesChapterAndSections() throws Exception {
        // The tree is Sammlung (0) containing Mathematik (1), which contains Geometrie (2) and
        // Algebra (3).
        ExportCategoryV1 mathe = category(1, "Mathematik", category(2, "Geometrie"), category(3, "Algebra"));
        // Dreieck has a png image, Grundbegriffe an svg image that the question service hands over as jpg
        assertThat(pdfText(print(category(0, "Sammlung", mathe), "cat", "pdf", "print_rekursiv", "true")))
                .contains("Wie viele Ecken hat das abgebildete Dreieck?", "Ergebnis einer Addition?");
        // With print_rekursiv, the first child level becomes chapters and the next becomes
        // sections. Question numbering restarts at (1) in each category, so Algebra's questions
        // are (1) and (2).
        assertThat(mainTex("cat")).containsSubsequence("\\titel{Beispielsammlung Sammlung}",
                "\\chapter{Mathematik}", "(1) Grundbegriffe", "\\section{Geometrie}", "(1) Dreieck",
                "\\section{Algebra}", "(1) Lineare Gleichung", "(2) Bruchrechnen");
        // without print_rekursiv only the category's own questions
        try (ZipFile zip = new ZipFile(ROOT + print(mathe, "cat1", "tex").getGeneratedFile().getFilePath())) {
            // plus.jpg is the svg image of Grundbegriffe, which the stub converts to jpg.
            assertThat(zip.stream().map(ZipEntry::getName)).contains("tex/img/plus.jpg");
        }
        // Without recursion, the category name is a plain heading instead of a chapter, and
        // questions of subcategories such as Dreieck are left out.
        assertThat(mainTex("cat1")).contains("{\\huge\\bfseries Mathematik}", "Grundbegriffe").doesNotContain("Dreieck", "\\chapter");
    }

    @Test
    void datasetsPrintEachQuestionOncePerDataset() throws Exception {
        print(question(102, "Gleichung"), "ds", "tex", "print_datasets", "1-2");
        // Splitting with limit -1 keeps trailing parts. Two datasets ("1-2") mean two "Angabe Nr."
        // markers, so the split yields 3 parts.
        assertThat(mainTex("ds").split("Angabe Nr\\.", -1)).hasSize(3);
        // The question text is printed once per dataset as well.
        assertThat(mainTex("ds").split("Löse", -1)).hasSize(3);
        print(question(102, "Gleichung"), "dsall", "tex", "print_datasets", "all");
        // 41 parts mean 40 datasets printed for question 102 with "all".
        assertThat(mainTex("dsall").split("Angabe Nr\\.", -1)).hasSize(41);
    }

    @Test
    void printmodeChoosesTheTexts() throws Exception {
        // PRINTINFO asks the question service for all texts, printmode overrides print_printmode
        print(question(101, "Dreieck"), "info", "tex", "print_printmode", "PRINTINFO");
        // In PRINTINFO mode the stub returns every text of the question, not only the first.
        assertThat(mainTex("info")).contains("Ein Dreieck hat drei Ecken.");
        // printmode "question" overrides print_printmode, so the stub returns only the first text.
        print(question(101, "Dreieck"), "mode", "tex", "print_printmode", "PRINTINFO", "printmode", "question");
        assertThat(mainTex("mode")).doesNotContain("Ein Dreieck hat drei Ecken.");
    }

    @Test
    void testWithoutStudentsHasAHeaderPerGroup() throws Exception {
        ExportResultDto r = print(test(), "grp", "tex");
        assertThat(r.getResult()).as(r.getMsg()).isEqualTo("OK");
        // Without students, each group gets one header. The group's test questions follow in
        // order, numbered from Beispiel 1.
        assertThat(mainTex("grp")).containsSubsequence("Gruppe: A", "Punkte: 10.0", "Beispiel 1: Dreieck",
                "Beispiel 2: Lineare Gleichung", "Gruppe: B", "Punkte: 10.0", "Beispiel 1: Grundbegriffe", "Beispiel 2: Dreieck");
    }

    @Test
    void testWithStudentsHasAHeaderPerStudent() throws Exception {
        String pdf = pdfText(print(test(student("Anna Berger", "A", 71, 72), student("Ben Huber", "B", 73, 74)), "stud", "pdf"));
        // Each student header shows points reached out of the maximum, the percentage and the
        // grade, followed by each question's points.
        assertThat(pdf).containsSubsequence("Mathematik", "Anna Berger", "8 / 10", "80", "Gut",
                "Dreieck", "3 / 4.0", "Ben Huber", "7.5 / 10", "75", "Befriedigend", "Grundbegriffe", "4.5 / 6.0");
    }

    @Test
    void latexErrorHandsOverLogAndSources() throws Exception {
        // The override makes the preamble load a package that does not exist, so pdflatex fails.
        ExportResultDto r = print(question(101, "Dreieck"), "err", "pdf",
                "docInitQuestionParameter", "\\documentclass{article}\\usepackage{gibtsnicht}");
        assertThat(r.getResult()).isEqualTo("ERROR");
        assertThat(r.getMsg()).startsWith("LaTeX build error");
        assertThat(r.getLogFile().getFilePath()).isEqualTo("/export/export/TexExportTest-err/tex/main.log");
        assertThat(Files.readString(Path.of(ROOT + r.getLogFile().getFilePath()))).contains("gibtsnicht.sty' not found");
        // On failure, the sources are still handed over as texsource.zip, together with main.log.
        assertThat(r.getGeneratedFile().getFilename()).isEqualTo("texsource.zip");
    }
}
