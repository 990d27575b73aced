/*
 * Bundles one ExportLehrerKlasseV1 with the data gathered around it: each activity's test content,
 * a list of class assessments and questions keyed by integer. Only lk is set by the constructor;
 * the maps start empty and klassenBeurteilungen stays null until assigned.
 */
package at.letto.exportservice.dto.importExport;

import at.letto.data.dto.beurteilung.KlassenBeurteilungDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.export.dto.ImportExportDto;
import at.letto.export.lehrerKlasse.ExportActivityV1;
import at.letto.export.lehrerKlasse.ExportLehrerKlasseV1;

import java.util.HashMap;
import java.util.List;

public class ExportLehrerKlasseData extends ImportExportDto {
    public ExportLehrerKlasseV1 lk;
    /**
     * Keyed by the activity object itself, so lookups depend on how ExportActivityV1 implements
     * equals and hashCode.
     */
    public HashMap<ExportActivityV1, TestInhaltDto> activityInhalt = new HashMap<ExportActivityV1, TestInhaltDto>();
    public List<KlassenBeurteilungDTO> klassenBeurteilungen;
    public HashMap<Integer, QuestionDTO> questions = new HashMap<Integer, QuestionDTO>();


    public ExportLehrerKlasseData(ExportLehrerKlasseV1 lk) {
        this.lk = lk;
    }
}
