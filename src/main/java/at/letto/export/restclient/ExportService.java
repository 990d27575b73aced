/*
 * Contract of the export service. Callers export a DTO or import data under a transfer ID with
 * string parameters, ask which classes can be exported and imported, and delete a transfer's
 * export or import data by that ID.
 */
package at.letto.export.restclient;

import at.letto.export.dto.ExportResultDto;
import at.letto.export.dto.ImportDto;
import at.letto.export.dto.ImportExportDto;
import at.letto.export.dto.ImportResultDto;
import at.letto.export.dto.api.InfoResultDto;

import java.util.HashMap;
import java.util.List;

/**
 * Schnittstelle des Export-Service: Export, Import, Info und Löschen von Transfers.
 */
public interface ExportService {

    ExportResultDto exportData(ImportExportDto exportDto, String transferID, HashMap<String, String> params);

    ImportResultDto importData(ImportDto importDto, String transferID, HashMap<String, String> params, List<String> importClasses);

    InfoResultDto infoData();

    void deleteExportData(String transferID);

    void deleteImportData(String transferID);
}
