/*
 * Spring service meant to write CSV output. generate reads the params keys csvTrennzeichen,
 * csvKomma, encoding and language, then always throws a RuntimeException, so a caller receives an
 * exception and no file is written to output.
 */
package at.letto.exportservice.service.threads;

import at.letto.export.dto.ImportExportDto;
import at.letto.exportservice.dto.ExportStatusAndResult;
import at.letto.tools.logging.EasyLeTToLogger;

import java.io.File;
import java.util.HashMap;

import org.springframework.stereotype.Service;

@Service
public class CsvService {

    public CsvService() {
    }

    // CSV Datei schreiben
    public void generate(ImportExportDto exportDto, File output, HashMap<String,String> params,
                         ExportStatusAndResult result, ExportServiceThread exportServiceThread, EasyLeTToLogger easyLeTToLogger) {
        String tz = params.get("csvTrennzeichen");
        String komma = params.get("csvKomma");
        String encoding = params.get("encoding");
        String lang = params.get("language");
        throw new RuntimeException("CSV-Export noch nicht realisiert!");
    }

}
