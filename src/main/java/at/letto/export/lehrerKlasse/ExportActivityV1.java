package at.letto.export.lehrerKlasse;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Eine Aktivität einer Lehrer-Klasse; idTest > 0 verweist auf einen Test.
 * Wird als Map-Schlüssel verwendet: equals/hashCode nach Inhalt, toString als JSON-Schlüssel.
 */
@Data
@NoArgsConstructor
public class ExportActivityV1 {

    /**
     * Fields must not change while the object is used as a map key, or lookups miss it.
     */
    private int id;
    private String name = "";
    private int idTest;
}
