package at.letto.export.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

/**
 * Ergebnis eines Exports: Status, Meldung, Ablaufzeit, Logdatei, erzeugte Datei und nachzuladende Dateien.
 */
@Data
@NoArgsConstructor
public class ExportResultDto {

    /** OK, ERROR, FAIL, NOTFOUND, DELETED oder leer solange der Export läuft */
    private String result = "";
    /**
     * result and msg start as "" instead of null.
     */
    private String msg = "";
    /** Ablaufzeit in Sekunden (wie Datum.nowDateInteger) */
    private long validToLong;
    private FileTransferDto logFile;
    private FileTransferDto generatedFile;
    /** Pfade oder URLs der Dateien, die per Request nachgeladen werden müssen */
    private List<String> files = new ArrayList<>();

    /**
     * All other fields keep their defaults; validToLong is 0, and files is an empty list.
     */
    public ExportResultDto(String result) {
        this.result = result;
    }

    public ExportResultDto(String result, String msg) {
        this.result = result;
        this.msg = msg;
    }
}
