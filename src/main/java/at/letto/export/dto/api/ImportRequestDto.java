package at.letto.export.dto.api;

import at.letto.export.dto.ImportDto;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Body von POST /export/auth/user/import: die Importdatei, die Transfer-ID, die Parameter und die Klassen, die der Aufrufer lesen kann.
 */
@Data
@NoArgsConstructor
public class ImportRequestDto {

    /**
     * This is null on a new instance.
     */
    private ImportDto importDto;
    private String transferID;
    private HashMap<String, String> params = new HashMap<>();
    /**
     * These starting empty lists are the class names passed on to ImportExportDto.downgrade.
     */
    private List<String> importClasses = new ArrayList<>();
}
