package at.letto.tools.enums;

/** Eingabeart einer Frage; in LTO-Dateien als ordinal() gespeichert. */
public enum LueckentextMode {
    /**
     * Stored by ordinal, so new constants go at the end and existing ones must keep their order.
     */
    Texteingabe, SingleChoice, MultipleChoice;

    /** Wert zum ordinal(); außerhalb des Bereichs Texteingabe. */
    public static LueckentextMode getType(int ordinal) {
        return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : Texteingabe;
    }
}
