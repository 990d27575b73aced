package at.letto.export.dto.questions;

import at.letto.export.dto.ImportExportDto;
import at.letto.export.dto.category.ExportCategoryV1;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Eine Frage mit Texten, Subfragen, Datensatzdefinitionen und allen Einstellungen.
 * In JSON, where an ExportQuestionV1 is expected (e.g. in a list), "className" may be left out.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "className", defaultImpl = ExportQuestionV1.class)
public class ExportQuestionV1 extends ImportExportDto {

    /**
     * Rollen der Texte in lettoTexte nach ihrem Index (wie im Moodle-Import): 0 Fragetext, 1 allgemeines Feedback,
     * 2 Feedback richtig, 3 teilweise richtig, 4 falsch, 5 Info für Bewerter, ab 6 Hinweise.
     */
    public static String[] ARTSTRING = {"questiontext", "generalfeedback", "correctfeedback",
            "partiallycorrectfeedback", "incorrectfeedback", "graderinfo", "hint", "hint", "hint"};

    private int id;
    private long idUser;
    private String name = "";
    /** Name einer QuestionType-Konstante */
    private String questionType;
    /** Name einer LueckentextMode-Konstante, null wenn nicht gesetzt */
    private String single;
    /** Name einer AntwortenMischen-Konstante */
    private String shuffleAnswers;
    private double punkte;
    private String abzug = "";
    private int hidden;
    private String tag = "";
    private int noAutoCorrect;
    private int usecase;
    private int synchronize;
    private String answerNumbering = "";
    private int unitGradingType;
    private double unitPenalty;
    private int showUnits;
    private int unitsLeft;
    private String maxima = "";
    private String maximaAngabe = "";
    private String responseFormat = "";
    private int responseFieldLines;
    private int attachments;
    private String md5 = "";
    private String units = "";
    private String plugins = "";
    private boolean sendToParser;
    private boolean preCalc;
    private boolean streng;
    private String licenceKey = "";
    private boolean konstanteMitProzent;
    private boolean useSymbolicMode;
    private boolean addDocumentsPossible;
    /** XML-Tag info */
    private String questionInfo = "";
    private boolean randomDataset;
    private Date creationDate;
    private Date lastChange;
    private String security = "";
    private String copyright = "";
    private boolean onRamp;
    /**
     * Neither map has a default, so both may be null after deserialization or construction.
     */
    private Map<String, String> jsonMap;
    private Map<String, String> changeLogMap;
    /**
     * Has no default and stays null unless set.
     */
    private ExportQuestionCommentV1 questionComment;
    /**
     * The index gives the role, named as in ARTSTRING. Index 0 is the question text and indices 6
     * to 8 are hints. A list with more than nine entries has no name in ARTSTRING for the extra
     * ones.
     */
    private List<ExportLettoTextV1> lettoTexte = new ArrayList<>();
    /**
     * These lists start empty, so a new question serializes them as [] rather than null.
     */
    private List<ExportSubQuestionV1> subQuestions = new ArrayList<>();
    private List<ExportDatasetDefinitionV1> datasetDefinitions = new ArrayList<>();

    /** Rückverweis auf die Kategorie: nicht in JSON, toString, equals und hashCode */
    @JsonIgnore
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private ExportCategoryV1 category;
}
