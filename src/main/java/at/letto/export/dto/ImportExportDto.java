package at.letto.export.dto;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

/**
 * Basisklasse aller exportier- und importierbaren Objekte; JSON trägt den Klassennamen im Property "className".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "className")
public class ImportExportDto {

    /**
     * Liefert das Objekt in einer Version, die der Empfänger mit den angegebenen Klassen lesen kann.
     * Es gibt nur eine Version, daher ist das immer dieses Objekt.
     */
    public ImportExportDto downgrade(List<String> importClasses) {
        // This returns the same instance, not a copy. importClasses is not read, so null is
        // accepted.
        return this;
    }
}
