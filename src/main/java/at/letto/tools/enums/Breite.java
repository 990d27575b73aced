package at.letto.tools.enums;

/** Einheit der Bildbreite: Pixel oder Prozent. */
public enum Breite {
    /**
     * Pixel has ordinal 0 and Prozent has ordinal 1.
     */
    Pixel, Prozent
}
