package at.letto.export.dto.questions;

import at.letto.export.dto.ImportExportDto;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

/**
 * Eine Subfrage (Teilaufgabe) einer Frage mit ihren Antworten.
 * In JSON, where an ExportSubQuestionV1 is expected (e.g. in a list), "className" may be left out.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "className", defaultImpl = ExportSubQuestionV1.class)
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
    /**
     * Answers start empty. Because mode, shuffleAnswers and schwierigkeit have defaults, a bare
     * JSON object still carries constant names for them.
     */
    private List<ExportAnswerV1> answers = new ArrayList<>();
}
