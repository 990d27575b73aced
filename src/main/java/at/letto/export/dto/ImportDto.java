package at.letto.export.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Importauftrag: die zu importierende Datei.
 */
@Data
@NoArgsConstructor
public class ImportDto {

    /**
     * This is null on a new instance; the no-args constructor does not create a file.
     */
    private FileTransferDto file;
}
