package at.letto.tools.enums;

import lombok.Getter;

/** Schwierigkeit einer Teilfrage; in LTO-Dateien als id gespeichert. */
@Getter
public enum Schwierigkeit {
    Keine(0), Leicht(1), Mittel(2), Schwer(3);

    /** gespeicherte Kennzahl */
    private final int id;

    Schwierigkeit(int id) {
        this.id = id;
    }

    /** Wert zur id; unbekannte ids ergeben Keine. */
    public static Schwierigkeit getType(int id) {
        // Unknown ids, e.g. 7 or -1, read as Keine, the same as id 0.
        for (Schwierigkeit s : values()) if (s.id == id) return s;
        return Keine;
    }
}
