package at.letto.export.dto.questions;

import at.letto.export.dto.ImportExportDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

/**
 * Eine Subfrage (Teilaufgabe) einer Frage mit ihren Antworten.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
public class ExportSubQuestionV1 extends ImportExportDto {

    private long id;
    private String name = "";
    private double grade;
    /** Name einer SQMODE-Konstante */
    private String mode = "MULTICHOICE";
    private String maxima = "";
    private String pluginInfo = "";
    /** Name einer AntwortenMischen-Konstante */
    private String shuffleAnswers = "Mischen";
    /** Name einer Schwierigkeit-Konstante */
    private String schwierigkeit = "Mittel";
    private List<ExportAnswerV1> answers = new ArrayList<>();
}
