/*
 * Transfer object for one Lehrer-Klasse assignment; its equals and hashCode ignore the fields of
 * ImportExportDto.
 */
package at.letto.export.lehrerKlasse;

import at.letto.export.dto.ImportExportDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

/**
 * Export einer Lehrer-Klasse-Zuordnung mit ihren Aktivitäten.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
public class ExportLehrerKlasseV1 extends ImportExportDto {

    private int id;
    /**
     * Starts as an empty list, so activities can be added without a null check.
     */
    private List<ExportActivityV1> activities = new ArrayList<>();
}
