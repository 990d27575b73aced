/*
 * Gathers one exported test with its content, results, questions and per-key details, plus class
 * and subject strings and a vector of doubles. Only test is set by the constructor; inhalt,
 * results, klasse and gegenstand start null, while both maps and grPunkte start empty.
 */
package at.letto.exportservice.dto.importExport;

import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.edit.dto.testresult.TestResultsDto;
import at.letto.export.dto.ImportExportDto;
import at.letto.export.dto.questions.ExportQuestionV1;
import at.letto.export.dto.tests.ExportTestV1;

import java.util.HashMap;
import java.util.Vector;

public class ExportTestData extends ImportExportDto {
    public ExportTestV1 test;
    public TestInhaltDto inhalt;
    public TestResultsDto results;
    public HashMap<Integer, ExportQuestionV1> questions = new HashMap<Integer, ExportQuestionV1>();
    public HashMap<Integer, ExportTestDetail> testDetails = new HashMap<Integer, ExportTestDetail>();
    public String klasse;
    public String gegenstand;

    public ExportTestData(ExportTestV1 test) {
        this.test = test;
    }

    /**
     * Although declared after the constructor, this initializer runs before the constructor body,
     * so the vector is never null after construction.
     */
    public Vector<Double> grPunkte = new Vector<>();
}
