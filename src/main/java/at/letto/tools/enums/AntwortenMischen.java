package at.letto.tools.enums;

import lombok.Getter;

/** Ob die Antworten einer Frage gemischt werden; in LTO-Dateien als id gespeichert. */
@Getter
public enum AntwortenMischen {
    /**
     * The ids are what gets stored, so they must stay fixed even if the constants are reordered.
     */
    Nicht_mischen(0), Mischen(1);

    /** gespeicherte Kennzahl */
    private final int id;

    AntwortenMischen(int id) {
        this.id = id;
    }

    /** Wert zur id; unbekannte ids ergeben Mischen. */
    public static AntwortenMischen getType(int id) {
        // An unknown id falls back to Mischen, not to Nicht_mischen.
        for (AntwortenMischen a : values()) if (a.id == id) return a;
        return Mischen;
    }
}
