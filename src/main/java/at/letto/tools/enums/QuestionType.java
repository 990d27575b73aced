package at.letto.tools.enums;

/** Fragetyp; in LTO-Dateien als ordinal() gespeichert, in Moodle-XML als type-Attribut. */
public enum QuestionType {
    /**
     * Stored by ordinal: add new types only at the end, or existing LTO files read as different
     * types.
     */
    MoodleMultichoice("multichoice"),
    MoodleTrueFalse("truefalse"),
    MoodleShortAnswer("shortanswer"),
    MoodleNumerical("numerical"),
    MoodleCalculated("calculated"),
    MoodleCalculated_Simple("calculatedsimple"),
    MoodleCalculated_Multi("calculatedmulti"),
    MoodleMatching("match"),
    /**
     * Writes "cloze" but also reads Moodle's "multianswer".
     */
    MoodleCloze("cloze", "multianswer"),
    MoodleClozeCalc("clozecalc"),
    MoodleEssay("essay");

    /** Moodle-Typwörter, das erste wird geschrieben */
    private final String[] moodleTypes;

    QuestionType(String... moodleTypes) {
        this.moodleTypes = moodleTypes;
    }

    /** Typwort für das type-Attribut einer Moodle-XML-Frage */
    public String getMoodleType() {
        // Every constant passes at least one word, so index 0 always exists.
        return moodleTypes[0];
    }

    /** Typ zu Enum-Name oder Moodle-Typwort (ohne Groß-/Kleinschreibung); unbekannt ergibt MoodleClozeCalc. */
    public static QuestionType getType(String type) {
        if (type == null) return MoodleClozeCalc;
        String t = type.trim();
        for (QuestionType q : values()) {
            // The enum name is checked before the Moodle words, and the first constant in
            // declaration order that matches wins.
            if (q.name().equalsIgnoreCase(t)) return q;
            for (String m : q.moodleTypes) if (m.equalsIgnoreCase(t)) return q;
        }
        return MoodleClozeCalc;
    }

    /** Typ zum ordinal(); außerhalb des Bereichs MoodleClozeCalc. */
    public static QuestionType getType(int ordinal) {
        return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : MoodleClozeCalc;
    }
}
