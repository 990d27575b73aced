package at.letto.export.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

/**
 * Ergebnis eines Imports: Status, Meldung, Ablaufzeit, Dateien und die importierten Daten.
 */
@Data
@NoArgsConstructor
public class ImportResultDto {

    /** OK, ERROR, SELECT, NOTFOUND, DELETED oder leer solange der Import läuft */
    private String result = "";
    private String msg = "";
    /** Ablaufzeit in Sekunden (wie Datum.nowDateInteger) */
    private long validToLong;
    private FileTransferDto logFile;
    private FileTransferDto generatedFile;
    /**
     * This starts as an empty list, so callers can add entries without a null check.
     */
    private List<String> files = new ArrayList<>();
    /** die importierten Daten */
    private ImportExportDto importDto;

    /**
     * All other fields keep their defaults; importDto stays null.
     */
    public ImportResultDto(String result) {
        this.result = result;
    }

    public ImportResultDto(String result, String msg) {
        this.result = result;
        this.msg = msg;
    }
}
