package at.letto.export.restclient;

import at.letto.export.dto.ExportIdV1;
import at.letto.export.dto.category.ExportCategoryV1;
import at.letto.export.dto.questions.ExportQuestionV1;
import at.letto.export.dto.questions.ExportSubQuestionV1;
import at.letto.export.dto.tests.ExportTestV1;
import at.letto.export.lehrerKlasse.ExportLehrerKlasseV1;

/**
 * Angaben für Clients des Export-Service: die Klassen, die der Service exportiert und importiert.
 */
public class RestExportService {

    /** exportier- und importierbare ImportExportDto-Klassen */
    public static Class[] classes = {ExportCategoryV1.class, ExportQuestionV1.class, ExportSubQuestionV1.class,
            ExportTestV1.class, ExportIdV1.class, ExportLehrerKlasseV1.class};
}
