package at.letto.math;

import at.letto.math.einheiten.PrintPrecision;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Ausgabe von Zahlenwerten. */
public class Werte {

    /** Kurze Darstellung ohne Exponent und ohne überflüssige Nullen: 2.0 → "2", 2.5 → "2.5". */
    public static String doubleToString(double d) {
        // NaN and infinities have no BigDecimal form, so they print as "NaN" or "Infinity".
        if (!Double.isFinite(d)) return Double.toString(d);
        return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }

    /** Auf die Nachkommastellen von p gerundet (kaufmännisch); keepZeros behält Nullen am Ende: 2.5 → "2.50". */
    public static String doubleToString(double d, PrintPrecision p, boolean keepZeros) {
        if (!Double.isFinite(d)) return Double.toString(d);
        // A negative digit count is treated as 0. For example, 2.345 with 2 digits gives "2.35".
        BigDecimal b = BigDecimal.valueOf(d).setScale(Math.max(0, p.getDigits()), RoundingMode.HALF_UP);
        return (keepZeros ? b : b.stripTrailingZeros()).toPlainString();
    }
}
