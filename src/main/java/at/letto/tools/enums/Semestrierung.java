package at.letto.tools.enums;

/** Zeitraum einer Beurteilung. */
public enum Semestrierung {
    /**
     * The only constant: ordinal 0.
     */
    GanzesJahr
}
