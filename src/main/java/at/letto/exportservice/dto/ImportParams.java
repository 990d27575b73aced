package at.letto.exportservice.dto;

import at.letto.exportservice.service.ExportImportService;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Import settings; without other values the data is not Base64 encoded and the mode is AUTO.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ImportParams {
    /***
     * das exportImportService
     */
    private ExportImportService exportImportService;

    /** Dateiname, unter dem die Import Daten gespeichert sind */
    private String filename = null;

    /***
     * Key für die Verschlüsselung
     */
    private String key;

    /** Daten sind Base64 encodiert */
    private boolean base64 = false;

    /** Importmode */
    private ImportMode importMode = ImportMode.AUTO;


}
