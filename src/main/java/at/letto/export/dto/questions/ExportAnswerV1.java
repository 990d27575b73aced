package at.letto.export.dto.questions;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Eine Antwort einer Subfrage.
 */
@Data
@NoArgsConstructor
public class ExportAnswerV1 {

    private int id;
    /** Bewertung in Prozent */
    private double fraction;
    /**
     * The text fields default to empty strings, so a freshly created answer serializes without
     * nulls there.
     */
    private String format = "";
    private String text = "";
    private String feedback = "";
    /** z.B. "10.0%" relativ, "0.5" absolut, "1.1g" geometrisch */
    private String tolerance = "";
    private int correctAnswerFormat;
    private int correctAnswerLength;
    private String maxima = "";
    private String answer = "";
    private String einheit = "";
}
