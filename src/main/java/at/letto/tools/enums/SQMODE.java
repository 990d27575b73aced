package at.letto.tools.enums;

/** Modus einer Teilfrage (Lücke eines Lückentexts); in LTO-Dateien als ordinal() gespeichert. */
public enum SQMODE {
    /**
     * Stored by ordinal, so add new modes only at the end. ZUORDNUNG has no Cloze word and is
     * found only by its name.
     */
    NUMERICAL("NM"),
    SHORTANSWER("SA", "MW"),
    SHORTANSWER_C("SAC", "MWC"),
    /**
     * Suffix variants such as MCS or MULTICHOICE_S all parse to MULTICHOICE, so the suffix is not
     * kept.
     */
    MULTICHOICE("MC", "MCS", "MULTICHOICE_S"),
    MULTICHOICE_V("MCV", "MCVS", "MULTICHOICE_VS"),
    MULTICHOICE_H("MCH", "MCHS", "MULTICHOICE_HS"),
    MULTIRESPONSE("MR", "MRS", "MRH", "MRHS", "MULTIRESPONSE_S", "MULTIRESPONSE_H", "MULTIRESPONSE_HS"),
    ZUORDNUNG;

    /** Kurzformen und Varianten der Moodle-Cloze-Syntax */
    private final String[] words;

    SQMODE(String... words) {
        this.words = words;
    }

    /** Modus zum Moodle-Cloze-Wort (z.B. NUMERICAL, NM, MCV) oder Namen; unbekannt ergibt SHORTANSWER. */
    public static SQMODE parse(String word) {
        // Null and unknown words become SHORTANSWER, so a misspelt mode silently becomes a text
        // gap.
        if (word == null) return SHORTANSWER;
        String w = word.trim();
        for (SQMODE m : values()) {
            if (m.name().equalsIgnoreCase(w)) return m;
            for (String s : m.words) if (s.equalsIgnoreCase(w)) return m;
        }
        return SHORTANSWER;
    }

    /** Modus zum ordinal(); außerhalb des Bereichs SHORTANSWER. */
    public static SQMODE parse(int ordinal) {
        return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : SHORTANSWER;
    }
}
