package at.letto.exportservice.dto;

public enum ImportMode {
    LTO, MOODLEXML, JSON, AUTO;

    /**
     * parst eine Zeichenkette und bestimmt den Importmodus
     * legt den Standardwert auf AUTO fest
     */
    public static ImportMode parse(String s) {
        // Matching ignores case and surrounding spaces; a null argument throws here, and any
        // unknown text selects AUTO.
        s = s.trim().toLowerCase();
        if (s.equals("lto")) return LTO;
        if (s.equals("moodlexml")) return MOODLEXML;
        if (s.equals("json")) return JSON;
        return AUTO;
    }

}
