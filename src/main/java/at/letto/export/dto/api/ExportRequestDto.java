package at.letto.export.dto.api;

import at.letto.export.dto.ImportExportDto;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.HashMap;

/**
 * Body von POST /export/auth/user/export: das zu exportierende Objekt, die Transfer-ID und die Parameter.
 */
@Data
@NoArgsConstructor
public class ExportRequestDto {

    /**
     * Jackson uses the className property to pick the concrete ImportExportDto subclass.
     */
    private ImportExportDto exportDto;
    private String transferID;
    /**
     * This starts as an empty map, so it is never null unless it is set to null.
     */
    private HashMap<String, String> params = new HashMap<>();
}
