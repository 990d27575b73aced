package at.letto.export.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Export eines Objekts, das nur über Modus und Id bestimmt ist (z.B. Modus export_katalog mit der Id des Katalogs).
 */
@Data
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
public class ExportIdV1 extends ImportExportDto {

    /** z.B. export_katalog, print_katalog */
    private String modus;
    /**
     * equals and hashCode compare only modus and id; the base class has no fields.
     */
    private int id;
}
