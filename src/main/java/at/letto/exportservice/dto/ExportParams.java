package at.letto.exportservice.dto;

import at.letto.exportservice.service.ExportImportService;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Export settings handed to export threads, holding a service reference, the export version and an
 * encryption key.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ExportParams {
    /***
     * das exportImportService
     */
    private ExportImportService exportImportService;

    /***
     * die Version des Exportes
     */
    private String version;

    /***
     * Key für die Verschlüsselung
     */
    private String key;

}
