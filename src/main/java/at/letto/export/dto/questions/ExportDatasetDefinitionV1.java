/*
 * Plain data for one dataset variable of a question, with accessors from Lombok; most text fields
 * start empty instead of null.
 */
package at.letto.export.dto.questions;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Definition einer Datensatzvariablen einer Frage.
 */
@Data
@NoArgsConstructor
public class ExportDatasetDefinitionV1 {

    private int id;
    private String status = "";
    private String name = "";
    private String type = "";
    private String distribution = "";
    /**
     * The bounds are kept as text, not parsed numbers, and pass through unchanged.
     */
    private String minimum = "";
    private String maximum = "";
    private String decimals = "";
    private int itemcount;
    private String zahlenbereich = "";
    private int ziffern;
    private String einheit = "";
    /** Werte durch ";" getrennt */
    private String items = "";
}
