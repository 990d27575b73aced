package at.letto.math.einheiten;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Genauigkeit, mit der eine Zahl ausgegeben wird. */
@Getter
@AllArgsConstructor
public class PrintPrecision {

    /** ABS: digits gibt die Anzahl der Nachkommastellen an */
    public enum PRECISIONMODE { ABS }

    private final PRECISIONMODE mode;

    /**
     * Used as the number of decimal places. Werte treats negative values as 0.
     */
    private final int digits;
}
