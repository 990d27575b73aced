/*
 * Converts export DTOs (category trees with their questions, texts, files, subquestions, answers
 * and dataset definitions) into XML text built by string concatenation. Two category walkers drive
 * the work: the deprecated one writes Moodle-style question XML, and the one taking an XMLconfig
 * writes nested category and question elements in the service's own layout. Both append finished
 * pieces to a caller-supplied Vector<String>, in document order, for the caller to join. The
 * static XML* helpers each return one indented element ending in a line break, except
 * XMLCData(tag,text), which is also used inline. The only shared state is the indent unit STab and
 * the synchronized date formatter.
 */
package at.letto.exportservice.service.threads;

import at.letto.export.dto.FileTransferDto;
import at.letto.export.dto.category.ExportCategoryV1;
import at.letto.export.dto.questions.ExportAnswerV1;
import at.letto.export.dto.questions.ExportDatasetDefinitionV1;
import at.letto.export.dto.questions.ExportLettoFileV1;
import at.letto.export.dto.questions.ExportLettoTextV1;
import at.letto.export.dto.questions.ExportQuestionV1;
import at.letto.export.dto.questions.ExportSubQuestionV1;
import at.letto.exportservice.dto.question.ExportLettoFile;
import at.letto.exportservice.xml.XMLconfig;
import at.letto.exportservice.xml.XMLfileMoodle;
import at.letto.globalinterfaces.LettoFile;
import at.letto.math.html.HTMLParser;
import at.letto.math.html.HTMLmain;
import at.letto.tools.JSON;
import at.letto.tools.enums.AntwortenMischen;
import at.letto.tools.enums.LueckentextMode;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.enums.Schwierigkeit;
import at.letto.tools.html.HTMLtool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.springframework.stereotype.Service;

/**
 * Spring registers the class as a bean; the instance methods hold no per-call fields, so one
 * instance can be shared.
 */
@Service
public class XmlExport {

    /**
     * Indentation unit for every element. It is public, static and mutable, so changing it changes
     * the layout of all output produced afterwards.
     */
    public static String STab = "   ";

    /**
     * Repeats STab x times, with negative counts clamped to zero; with the three-space unit,
     * tab(2) gives six spaces and tab(-1) gives an empty string.
     */
    public static String tab(int x) { return String.valueOf(STab).repeat(Math.max(0, x)); }

    /**
     * @param s
     * @return den XML String innerhalb eines XML tags
     */
    public static String XMLString(int tabs, String tag, String s) {
        String ret = "";
        // A null value is treated like an empty one, so both give a self-closing element such as
        // <type/>; other text is escaped by HTMLtool.StringToXML, so markup characters cannot
        // break the element.
        if (s==null) s="";
        if (s.isEmpty()) {
            ret+=tab(tabs) + "<" + tag + "/>\n";
        } else {
            ret+=tab(tabs) + "<" + tag + ">" + HTMLtool.StringToXML(s) + "</" + tag + ">\n";
        }
        return ret;
    }

    /**
     * @param i
     * @return einen Int Wert als String
     */
    public static String XMLInt(int tabs, String tag, long i) {
        String ret = "";
        // Takes a long, so int and long ids both fit; a number needs no escaping.
        ret+=tab(tabs)+"<"+tag+">"+i+"</"+tag+">\n";
        return ret;
    }


    /**
     * Shared by all callers. The lock in XMLDate serializes its use.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * @param date
     * @return Konvertiert ein Objekt des Typs Date in einen String per sdf
     */
    public static String XMLDate(int tabs,String tag,Date date) {
        String ret="";
        ret+=tab(tabs)+"<"+tag+">";
        // If formatting throws, the element is still written but stays empty. Dates use the form
        // dd/MM/yyyy, for example 05/03/2021. The shared formatter is not thread-safe.
        try { synchronized (dateFormat) { ret+=dateFormat.format(date); } } catch (Exception ignored) { }
        ret+="</"+tag+">\n";
        return ret;
    }


    /**
     * @param b
     * @return liefert einen String, ob eintrag true oder false ist
     */
    public static String XMLBoolean(int tabs, String tag, boolean b) {
        String ret = "";
        ret+=tab(tabs)+"<"+tag+">"+(b ? "true" :  "false")+"</"+tag+">\n";
        return ret;
    }

    /**
     * @param d
     * @return Konvertiert eintrag vom typ Double in einen String
     */
    public static String XMLDouble(int tabs, String tag, double d) {
        String ret = "";
        // Uses Java's default double formatting, so 2 becomes "2.0" and 0.0001 becomes "1.0E-4".
        ret+=tab(tabs)+"<"+tag+">"+d+"</"+tag+">\n";
        return ret;
    }

    /**
     * @param text
     * @return String in text tag umgewandelt
     */
    public static String XMLTagText(int tabs, String tag,String text) {
        String ret = "";
        ret+=tab(tabs)+"<"+tag+">";
        // Moodle-style nesting: the value goes into an inner <text> element. A non-empty value
        // stays on one line, while a null or empty one writes <text/> and a line break before the
        // closing tag.
        if(text!=null && !text.isEmpty()) ret+="<text>"+HTMLtool.StringToXML(text)+"</text>";
        else ret+="<text/>\n";
        ret+="</"+tag+">\n";
        return ret;
    }

    /**
     * @param tag  Feldname ohne tag
     * @param text Feld Text ohne cdata Angaben
     * @return Feld Text mit cdata und Markierung eines Tags
     */
    public static String XMLCData(String tag, String text) {
        String ret = "";
        // The text goes between the CDATA markers unchanged and unescaped. Null or empty gives a
        // self-closing element with no line break, because this overload is also used inline.
        if (text != null && !text.isEmpty()) {
            ret+="<" + tag + "><![CDATA[";
            ret+=text;
            ret+="]]></" + tag + ">";
        } else {
            ret+="<" + tag + "/>";
        }
        return ret;
    }

    /**
     * @param tag  Feldname ohne tag
     * @param text Feld Text ohne cdata Angaben
     * @return Feld Text mit cdata und Markierung eines Tags
     */
    public static String XMLCData(int tabs, String tag, String text) {
        // Indented, line-terminated form of the overload above. Most element writers in this class
        // use it.
        return tab(tabs)+XMLCData(tag,text)+"\n";
    }


    /**
     * @param text
     * @return Eintrag eines Maxima Codes wird mit dem Tag (mit/ohne cdata) umschlossen
     */
    public String XMLMaxima(int tabs, String tag, String text, String xmlMode) {
        String ret = "";

        // The text must not be null, because isEmpty is called on it directly.
        if (text.isEmpty()) {
            ret+=tab(tabs)+"<"+tag+"/>\n";
        } else {
            switch (xmlMode) {
                // In standard mode each source line is indented one level deeper and followed by
                // <br/>, all on one output line; text "a:1\nb:2" at tabs 1 gives "   <maxima>
                // a:1<br/>      b:2<br/>   </maxima>". Text in this mode is not escaped.
                case "standard":
                    ret+=tab(tabs)+"<" + tag + ">";
                    String[] ta = text.split("\n");
                    for (String t : ta) {
                        ret+=tab(tabs+1)+t + "<br/>";
                    }
                    ret+=tab(tabs)+"</" + tag + ">\n";
                    break;
                case "sql":
                case "letto":
                case "moodle":
                // Every other mode, including unknown ones, wraps the text in CDATA unchanged.
                default:
                    ret+=tab(tabs)+"<" + tag + "><![CDATA[";
                    ret+=text;
                    ret+="]]></" + tag + ">\n";
                    break;
            }
        }
        return ret;
    }

    /**
     * @param text
     * @return Eintrag eines XHTML Codes wird mit dem Tag umschlossen
     */
    public static String XMLXHTML(int tabs, String tag, String text) {
        String ret = "";
        ret+=tab(tabs)+"<"+tag+">";
            // The text must not be null. Each line is followed by a space and preceded by an
            // indent, and the lines are joined onto one output line without escaping.
            String[] ta = text.split("\n");
            for (String t : ta) {
                ret+=tab(tabs+1)+t + " ";
            }
            ret+=tab(tabs)+"</" + tag + ">\n";
        return ret;
    }

    public String XMLHints(List<ExportLettoTextV1> hints, String xmlMode, int tabs) {
        String ret = "";
        for (ExportLettoTextV1 hint : hints) {
            // Each hint is written like a question text with the tag hint, indented by tabs+2 and
            // without subquestion gaps.
            ret+=toXML(hint, tabs + 2, "hint", null, xmlMode);
        }
        return ret;
    }

    /**
     * @param tag
     * @param tabs
     * @return String in Moodle Tag verpackt
     */
    public static String XMLTag(String tag, int tabs) {
        String ret = "";
        // The tag must not be null. An empty tag writes nothing; any other value becomes a single
        // Moodle tags block at indentation tabs+2.
        if (tag.length() > 0) {
            ret+=tab(tabs + 2) + "<tags><tag><text>" + HTMLtool.StringToXML(tag) + "</text></tag></tags>\n";
        }
        return ret;
    }

    /**
     * @param text
     * @return Liefert für einen Text das Parserergebnis im GUI-Modus
     */
    private HTMLmain getHTMLnode(String text) {
        // Parses the text into an HTMLmain tree in GUI parse mode.
        return new HTMLmain(text, HTMLParser.HTMLPARSEMODE.GUI);
    }

    public static List<LettoFile> getLettoFiles(List<ExportLettoFileV1> lettoFiles) {
        // Wraps each DTO in an ExportLettoFile in list order, so index i of the result matches
        // index i of the input. The six-argument text export relies on this when it casts
        // files.get(nr).
        List<LettoFile> f = new ArrayList<LettoFile>();
        for (ExportLettoFileV1 m : lettoFiles) {
            f.add(new ExportLettoFile(m));
        }
        return f;
    }


    /**
     * @param lettoText
     * @param t
     * @param name
     * @return Liefert den XML-Tag für LettoText mit Text und Dateien
     */
    public String toXML(ExportLettoTextV1 lettoText, int t, String name, List<ExportSubQuestionV1> questions, String xmlMode) {
        // Same as the six-argument form, with datasetNr set to -1.
        return toXML(lettoText,t,name,questions,xmlMode,-1);
    }

    /**
     * @param lettoText
     * @param t
     * @param name Das Tag des ergebnisses
     * @return Liefert den XML-Tag für LettoText mit Text und Dateien
     */
    public String toXML(ExportLettoTextV1 lettoText, int t, String name, List<ExportSubQuestionV1> questions, String xmlMode, int datasetNr) {
        // Works in four steps: opens the element, builds renamed file copies, replaces subquestion
        // gaps and image markers in the text, then writes the text as CDATA followed by the file
        // elements.
        String ret = "";
        ret+=tab(t) + "<" + name;
        // The format must not be null. An empty format leaves out the attribute.
        if (lettoText.getFormat().length() > 0) ret+=" format=\"" + lettoText.getFormat() + "\"";
        ret+=">\n";

        List<ExportLettoFileV1> lettoFiles = new Vector<>();
        // Kopien der Files anlegen: fehlende Filenamen werden durch bild<nr>.<ext> ersetzt,
        // doppelte Filenamen durch bild<nr>-<name>.<ext>
        int nr = 0;
        for (ExportLettoFileV1 f : lettoText.getFiles()) {
            // Renaming works on a clone, so the caller's file DTOs keep their names.
            f = f.clone();
            lettoFiles.add(f);
            boolean dop = false;
            // Earlier names are read from the original list, not from the renamed copies. Files
            // named "", "x", "x" with extension png become "bild0.png", "x" and "bild2-x.png".
            for (int j=0; j<nr; j++) {
                if (f.getFilename().equals(lettoText.getFiles().get(j).getFilename())) dop = true;
            }
            // The empty-name check comes first, so an empty name that repeats an earlier one still
            // gets the plain bild<nr> form.
            if (f.getFilename().length()<1) {
                f.setFilename("bild"+nr+"."+f.getExtension());
            } else if (dop) {
                f.setFilename("bild"+nr+"-"+f.getFilename()+"."+f.getExtension());
            }
            nr++;
        }

        String s = lettoText.getText();
        // Lücken <Q0>, <Q1> .. der Subfragen als {grade:MODE:=richtig#Feedback~%0%falsch} in den Text
        if (questions != null) {
            for (ExportSubQuestionV1 sq : questions) {
                double g = sq.getGrade();
                // Whole grades drop the decimal part: 2.0 gives "{2:" and 1.5 gives "{1.5:".
                String gap = "{" + (g == Math.rint(g) ? "" + (long) g : "" + g) + ":" + sq.getMode() + ":";
                for (ExportAnswerV1 a : sq.getAnswers()) {
                    // The first answer follows the colon, and later ones are separated by "~". A
                    // fraction of exactly 100 is marked "=", and any other value is rounded into
                    // "%n%". Answers (100,"5") and (50,"4", feedback "near") give "=5~%50%4#near".
                    gap += (gap.endsWith(":") ? "" : "~") + (a.getFraction() == 100 ? "=" : "%" + Math.round(a.getFraction()) + "%")
                            + a.getText() + (a.getFeedback().isEmpty() ? "" : "#" + a.getFeedback());
                }
                // Every occurrence of <name> in the text is replaced, so a subquestion named Q0
                // fills each <Q0> with the finished gap, such as {2:M:=5~%50%4#near}.
                s = s.replace("<" + sq.getName() + ">", gap + "}");
            }
        }
        String fileTags = "";
        // xmlMode must not be null. In any other mode the [IMGn] markers stay in the text and no
        // file elements are written.
        if (xmlMode.equals("moodle") || xmlMode.equals("standard")) {
            // [IMGn] wird zum Bild (pdf: Link) mit @@PLUGINFILE@@-Verweis, die Datei kommt base64 in den Text-Tag
            List<LettoFile> files = getLettoFiles(lettoFiles);
            nr=0;
            for (ExportLettoFileV1 f:lettoFiles ){
                // The cast and the index rely on getLettoFiles producing one ExportLettoFile per
                // copy, in the same order.
                ExportLettoFile lf = (ExportLettoFile) files.get(nr);
                String src = "@@PLUGINFILE@@/" + f.getFilename();
                if (f.getExtension().equals("pdf")) {
                    lf.getFile().setUrl(src);
                    // The closing bracket in the marker keeps [IMG1] from matching inside [IMG10].
                    s = s.replace("[IMG" + nr + "]", lf.getLinkWeb(nr, f.getFilename()));
                } else {
                    s = s.replace("[IMG" + nr + "]", "<img src=\"" + src + "\"" + lf.getImgTag() + ">");
                }
                // The file name is escaped for the attribute. The content from getInhalt is
                // written as is, inside a base64-encoded file element.
                fileTags += tab(t+1) + "<file name=\"" + HTMLtool.StringToXML(f.getFilename()) + "\" path=\"/\" encoding=\"base64\">" + lf.getInhalt() + "</file>\n";
                nr++;
            }
        }
        // The text comes first, then all file elements, then the closing tag, all inside the
        // element opened above.
        ret += XMLCData(t+1, "text", s) + fileTags + tab(t) + "</" + name + ">\n";
        return ret;
    }


    /**
     * Writes one category entry, then its questions, then recurses into each subcategory. Each
     * question becomes one Vector entry, and a failing question stops the whole export.
     */
    @Deprecated
    public void toXML(ExportCategoryV1 cat, Vector<String> xml, String xmlMode, int tabs) {
        // Moodle-XML: ein Eintrag vom Typ category mit dem Pfad $course$/A/B (über die Oberkategorien),
        // dann die Fragen, dann die Unterkategorien
        String path = cat.getName();
        // Walks the parent links up to the root, so a category Algebra under Math yields the path
        // "Math/Algebra" and the entry "$course$/Math/Algebra". The root's parent must be null or
        // already set.
        for (ExportCategoryV1 p = cat.getParent(); p != null; p = p.getParent()) path = p.getName() + "/" + path;
        xml.add(tab(tabs+1) + "<question type=\"category\">\n" + XMLTagText(tabs+2, "category", "$course$/" + path) + tab(tabs+1) + "</question>\n");
        int t = tabs + 2;
        for (ExportQuestionV1 q : cat.getQuestions()) {
            try {
                // An unknown type string throws here. The outer catch rethrows it with the
                // question's name.
                QuestionType type = QuestionType.getType(q.getQuestionType());
                StringBuilder sb = new StringBuilder();
                sb.append(tab(tabs+1) + "<question type=\"" + type.getMoodleType() + "\">\n");
                sb.append(XMLTagText(t, "name", q.getName()));
                List<ExportLettoTextV1> texte = q.getLettoTexte();
                // Only the first six texts take their tag from ARTSTRING. Only text 0 of a
                // MoodleCloze question receives the subquestions, so only its gaps are filled.
                for (int i = 0; i < texte.size() && i < 6; i++) {
                    sb.append(toXML(texte.get(i), t, ExportQuestionV1.ARTSTRING[i], i == 0 && type == QuestionType.MoodleCloze ? q.getSubQuestions() : null, xmlMode));
                }
                // Texts beyond the sixth are written as hints.
                if (texte.size() > 6) sb.append(XMLHints(texte.subList(6, texte.size()), xmlMode, tabs));
                sb.append(XMLInt(t, "id", q.getId()));
                sb.append(XMLInt(t, "idUser", q.getIdUser()));
                // single is written only when the value is exactly one of the two choice modes; it
                // is true only for SingleChoice.
                if (LueckentextMode.SingleChoice.toString().equals(q.getSingle()) || LueckentextMode.MultipleChoice.toString().equals(q.getSingle()))
                    sb.append(XMLBoolean(t, "single", q.getSingle().equals(LueckentextMode.SingleChoice.toString())));
                // Written only when set; the value is true only for the Mischen setting.
                if (q.getShuffleAnswers() != null) sb.append(XMLBoolean(t, "shuffleanswers", q.getShuffleAnswers().equals(AntwortenMischen.Mischen.toString())));
                sb.append(XMLDouble(t, "defaultgrade", q.getPunkte()));
                sb.append(XMLString(t, "penalty", q.getAbzug()));
                sb.append(XMLInt(t, "hidden", q.getHidden()));
                sb.append(XMLInt(t, "noautocorrect", q.getNoAutoCorrect()));
                sb.append(XMLInt(t, "usecase", q.getUsecase()));
                sb.append(XMLInt(t, "synchronize", q.getSynchronize()));
                sb.append(XMLCData(t, "answernumbering", q.getAnswerNumbering()));
                sb.append(XMLInt(t, "unitGradingType", q.getUnitGradingType()));
                sb.append(XMLDouble(t, "unitPenalty", q.getUnitPenalty()));
                sb.append(XMLInt(t, "showUnits", q.getShowUnits()));
                sb.append(XMLInt(t, "unitsLeft", q.getUnitsLeft()));
                // Maxima and maximaAngabe must not be null, because XMLMaxima calls isEmpty on
                // them.
                sb.append(XMLMaxima(t, "maxima", q.getMaxima(), xmlMode));
                sb.append(XMLMaxima(t, "maximaangabe", q.getMaximaAngabe(), xmlMode));
                sb.append(XMLCData(t, "responseformat", q.getResponseFormat()));
                sb.append(XMLInt(t, "responsefieldlines", q.getResponseFieldLines()));
                sb.append(XMLInt(t, "attachments", q.getAttachments()));
                sb.append(XMLCData(t, "md5", q.getMd5()));
                sb.append(XMLCData(t, "plugins", q.getPlugins()));
                sb.append(XMLBoolean(t, "sendToParser", q.isSendToParser()));
                sb.append(XMLBoolean(t, "preCalc", q.isPreCalc()));
                sb.append(XMLBoolean(t, "useSymbolicMode", q.isUseSymbolicMode()));
                sb.append(XMLCData(t, "info", q.getQuestionInfo()));
                sb.append(XMLCData(t, "licenceKey", q.getLicenceKey()));
                sb.append(XMLBoolean(t, "streng", q.isStreng()));
                sb.append(XMLBoolean(t, "konstanteMitProzent", q.isKonstanteMitProzent()));
                sb.append(XMLBoolean(t, "addDocumentsPossible", q.isAddDocumentsPossible()));
                sb.append(XMLBoolean(t, "randomDataset", q.isRandomDataset()));
                if (q.getQuestionComment() != null) {
                    sb.append(XMLCData(t, "questionCommentMsg", q.getQuestionComment().getMessage()));
                    sb.append(XMLString(t, "questionCommentIcon", q.getQuestionComment().getIcon()));
                }
                // Calculated cloze writes every subquestion with its own grade, mode ordinal,
                // maxima and answers. Other types use only subquestion 0, further below.
                if (type == QuestionType.MoodleClozeCalc) {
                    for (ExportSubQuestionV1 sq : q.getSubQuestions()) {
                        sb.append(tab(t) + "<subquestion name=\"" + HTMLtool.StringToXML(sq.getName()) + "\">\n");
                        sb.append(XMLDouble(t+1, "grade", sq.getGrade()));
                        // SQMODE.parse turns the stored mode string into the enum whose ordinal is
                        // written.
                        sb.append(XMLInt(t+1, "mode", SQMODE.parse(sq.getMode()).ordinal()));
                        sb.append(XMLMaxima(t+1, "maxima", sq.getMaxima(), xmlMode));
                        // A missing or unknown shuffle or difficulty value throws inside the try,
                        // so only that element is left out.
                        try { sb.append(XMLInt(t+1, "shuffleanswers", AntwortenMischen.valueOf(sq.getShuffleAnswers()).getId())); } catch (Exception ignored) { }
                        try { sb.append(XMLInt(t+1, "schwierigkeit", Schwierigkeit.valueOf(sq.getSchwierigkeit()).getId())); } catch (Exception ignored) { }
                        for (ExportAnswerV1 a : sq.getAnswers()) sb.append(toMoodleXML(a, "answer", t+1, xmlMode));
                        sb.append(tab(t) + "</subquestion>\n");
                    }
                } else if (type != QuestionType.MoodleCloze && q.getSubQuestions().size() > 0) {
                    // die Antworten der Subfrage 0, bei Zuordnungen als subquestion, die Einheit der ersten Antwort als unit
                    List<ExportAnswerV1> answers = q.getSubQuestions().get(0).getAnswers();
                    // Matching questions write each answer under the subquestion tag, and all
                    // other types use answer.
                    for (ExportAnswerV1 a : answers) sb.append(toMoodleXML(a, type == QuestionType.MoodleMatching ? "subquestion" : "answer", t, xmlMode));
                    // Only the first answer's unit is written, with multiplier 1. An empty unit
                    // writes no units block.
                    if (answers.size() > 0 && !answers.get(0).getEinheit().isEmpty())
                        sb.append(tab(t) + "<units><unit><multiplier>1</multiplier><unit_name>" + HTMLtool.StringToXML(answers.get(0).getEinheit()) + "</unit_name></unit></units>\n");
                }
                if (q.getDatasetDefinitions().size() > 0) {
                    sb.append(tab(t) + "<dataset_definitions>\n");
                    for (ExportDatasetDefinitionV1 ds : q.getDatasetDefinitions()) {
                        sb.append(tab(t+1) + "<dataset_definition>\n");
                        sb.append(XMLTagText(t+2, "status", ds.getStatus()));
                        sb.append(XMLTagText(t+2, "name", ds.getName()));
                        sb.append(XMLString(t+2, "type", ds.getType()));
                        sb.append(XMLTagText(t+2, "distribution", ds.getDistribution()));
                        sb.append(XMLTagText(t+2, "minimum", ds.getMinimum()));
                        sb.append(XMLTagText(t+2, "maximum", ds.getMaximum()));
                        sb.append(XMLTagText(t+2, "decimals", ds.getDecimals()));
                        sb.append(XMLInt(t+2, "itemcount", ds.getItemcount()));
                        sb.append(XMLString(t+2, "zahlenbereich", ds.getZahlenbereich()));
                        sb.append(tab(t+2) + "<dataset_items>\n");
                        // Items are split on ";" and empty pieces are skipped, so "1;2;;3" gives
                        // three dataset_item entries.
                        for (String v : ds.getItems().split(";")) {
                            // trim removes the indentation and line break from XMLString, so each
                            // item stays on one line, for example
                            // <dataset_item><value>1</value></dataset_item>.
                            if (!v.isEmpty()) sb.append(tab(t+3) + "<dataset_item>" + XMLString(0, "value", v).trim() + "</dataset_item>\n");
                        }
                        sb.append(tab(t+2) + "</dataset_items>\n");
                        sb.append(tab(t+1) + "</dataset_definition>\n");
                    }
                    sb.append(tab(t) + "</dataset_definitions>\n");
                }
                // The tag line is indented at tabs+2, the same level as the other question fields.
                sb.append(XMLTag(q.getTag(), tabs));
                sb.append(tab(tabs+1) + "</question>\n");
                xml.add(sb.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
                // The message carries the question name and the original message. The stack trace
                // is printed before the rethrow.
                throw new RuntimeException("Frage " + q.getName() + " kann nicht exportiert werden: " + ex.getMessage());
            }
        }
        for (ExportCategoryV1 c : cat.getCategories()) {
            // Setting the parent before recursing lets the child's path walk reach this category
            // and its ancestors.
            c.setParent(cat);
            toXML(c, xml, xmlMode, tabs);
        }
    }

    /** Moodle-Antwort: fraction als Attribut, die Toleranz ("10%" relativ, "0.5" absolut, "1.1g" geometrisch) mit tolerancetype */
    private String toMoodleXML(ExportAnswerV1 a, String tag, int tabs, String xmlMode) {
        // The fraction is printed with Java's double formatting, so 100 becomes fraction="100.0".
        // The format attribute is added only when it is non-empty.
        String ret = tab(tabs) + "<" + tag + " fraction=\"" + a.getFraction() + "\"" + (a.getFormat().isEmpty() ? "" : " format=\"" + a.getFormat() + "\"") + ">\n";
        ret += XMLCData(tabs+1, "text", a.getText());
        ret += XMLTagText(tabs+1, "feedback", a.getFeedback());
        // The tolerance must not be null, because trim is called on it directly.
        String tol = a.getTolerance().trim();
        try {
            // A trailing "%" gives the relative type and a trailing "g" the geometric type;
            // anything else is nominal.
            int type = tol.endsWith("%") ? XMLfileMoodle.TOL_REL : tol.endsWith("g") ? XMLfileMoodle.TOL_GEO : XMLfileMoodle.TOL_NOM;
            // Every % and g character is removed before parsing. "10%" becomes tolerance 0.1 of
            // the relative type, and "1.1g" becomes 1.1 of the geometric type. An empty or
            // unparsable value throws, so neither tolerance nor tolerancetype is written.
            double d = Double.parseDouble(tol.replaceAll("[%g]", ""));
            ret += XMLDouble(tabs+1, "tolerance", type == XMLfileMoodle.TOL_REL ? d / 100 : d) + XMLInt(tabs+1, "tolerancetype", type);
        } catch (Exception ignored) { }
        ret += XMLInt(tabs+1, "correctanswerformat", a.getCorrectAnswerFormat());
        ret += XMLInt(tabs+1, "correctanswerlength", a.getCorrectAnswerLength());
        ret += XMLTagText(tabs+1, "answer", a.getAnswer());
        ret += XMLMaxima(tabs+1, "maxima", a.getMaxima(), xmlMode);
        return ret + tab(tabs) + "</" + tag + ">\n";
    }

    /**
     * The opening line, the name, each question and the closing line are separate Vector entries.
     * Questions and subcategories are indented one level deeper than the category.
     */
    public void toXML(ExportCategoryV1 cat, Vector<String> xml, int tabs,XMLconfig conf) {
        xml.add(tab(tabs)+"<category>\n");
        xml.add(XMLCData(tabs+1,"name",cat.getName()));
        for (ExportQuestionV1 q:cat.getQuestions()) {
            toXML(q, xml, tabs+1,conf);
        }
        for (ExportCategoryV1 c: cat.getCategories()) {
            toXML(c, xml, tabs+1,conf);
        }
        xml.add(tab(tabs)+"</category>\n");
    }

    /**
     * The question is built in its own StringBuilder and added to xml only at the very end. Any
     * exception, including one from a subquestion, file or dataset, is thrown on with the
     * question's name, so the export fails instead of leaving the question out.
     */
    public void toXML(ExportQuestionV1 q, Vector<String> xml, int tabs, XMLconfig conf) {
        try {
            // These defaults apply when parsing fails: a type of MoodleClozeCalc, a mode of
            // MultipleChoice and no shuffle element.
            QuestionType questionType = QuestionType.MoodleClozeCalc;
            LueckentextMode lueckentextMode = LueckentextMode.MultipleChoice;
            AntwortenMischen antwortenMischen = null;
            try {
                questionType = QuestionType.getType(q.getQuestionType());
            } catch( Exception ignored) {};
            try {
                lueckentextMode = LueckentextMode.valueOf(q.getSingle());
            } catch( Exception ignored) {};
            try {
                antwortenMischen = AntwortenMischen.valueOf(q.getShuffleAnswers());
            } catch( Exception ignored) {};
            StringBuilder sb = new StringBuilder();
            // The type attribute repeats the stored string, while the questionType element holds
            // the parsed enum's ordinal.
            sb.append(tab(tabs)+"<question type=\""+q.getQuestionType()+"\">\n");
            sb.append(XMLInt(tabs+1,"id",q.getId()));
            sb.append(XMLInt(tabs+1,"idUser",q.getIdUser()));
            sb.append(XMLInt(tabs+1,"questionType",questionType.ordinal()));
            // Written whenever the raw value is non-null. A non-null value that fails to parse
            // writes the MultipleChoice ordinal.
            if(q.getSingle()!=null) sb.append(XMLInt(tabs+1,"single",lueckentextMode.ordinal()));
            sb.append(XMLCData(tabs+1,"name",q.getName()));
            sb.append(XMLDouble(tabs+1,"punkte",q.getPunkte()));
            sb.append(XMLCData(tabs+1,"penalty",q.getAbzug()));
            sb.append(XMLInt(tabs+1,"hidden",q.getHidden()));
            sb.append(XMLCData(tabs+1,"tag",q.getTag()));
            sb.append(XMLInt(tabs+1,"noAutoCorrect",q.getNoAutoCorrect()));
            sb.append(XMLInt(tabs+1,"usecase",q.getUsecase()));
            sb.append(XMLInt(tabs+1,"synchronize",q.getSynchronize()));
            if(antwortenMischen!=null) sb.append(XMLInt(tabs+1,"shuffleAnswers",antwortenMischen.getId()));
            sb.append(XMLCData(tabs+1,"answerNumbering",q.getAnswerNumbering()));
            sb.append(XMLInt(tabs+1,"unitGradingType",q.getUnitGradingType()));
            sb.append(XMLDouble(tabs+1,"unitPenalty",q.getUnitPenalty()));
            sb.append(XMLInt(tabs+1,"showUnits",q.getShowUnits()));
            sb.append(XMLInt(tabs+1,"unitsLeft",q.getUnitsLeft()));
            sb.append(XMLCData(tabs+1,"maxima",q.getMaxima()));
            // maximaAngabe is written only when present, shorter than 10000 characters and the
            // question is not precalculated.
            if (q.getMaximaAngabe()!=null && q.getMaximaAngabe().length()<10000 && !q.isPreCalc()) sb.append(XMLCData(tabs+1,"maximaAngabe",q.getMaximaAngabe()));
            sb.append(XMLCData(tabs+1,"responseFormat",q.getResponseFormat()));
            sb.append(XMLInt(tabs+1,"responseFieldLines",q.getResponseFieldLines()));
            sb.append(XMLInt(tabs+1,"attachments",q.getAttachments()));
            sb.append(XMLCData(tabs+1,"md5",q.getMd5()));
            sb.append(XMLCData(tabs+1,"units",q.getUnits()));
            sb.append(XMLCData(tabs+1,"plugins",q.getPlugins()));
            sb.append(XMLBoolean(tabs+1,"sendToParser",q.isSendToParser()));
            sb.append(XMLBoolean(tabs+1,"preCalc",q.isPreCalc()));
            sb.append(XMLBoolean(tabs+1,"streng",q.isStreng()));
            sb.append(XMLCData(tabs+1,"licenceKey ",q.getLicenceKey()));
            sb.append(XMLBoolean(tabs+1,"konstanteMitProzent",q.isKonstanteMitProzent()));
            sb.append(XMLBoolean(tabs+1,"useSymbolicMode",q.isUseSymbolicMode()));
            sb.append(XMLBoolean(tabs+1,"addDocumentsPossible",q.isAddDocumentsPossible()));
            sb.append(XMLCData(tabs+1,"info",q.getQuestionInfo()));
            sb.append(XMLBoolean(tabs+1,"randomDataset",q.isRandomDataset()));
            sb.append(XMLDate(tabs+1,"creationDate",q.getCreationDate()));
            sb.append(XMLDate(tabs+1,"lastChange",q.getLastChange()));
            sb.append(XMLCData(tabs+1,"security",q.getSecurity()));
            sb.append(XMLCData(tabs+1,"copyright",q.getCopyright()));
            sb.append(XMLBoolean(tabs+1,"onRamp",q.isOnRamp()));
            // Both maps are serialized to JSON text with JSON.objToJson and stored as CDATA.
            sb.append(XMLCData(tabs+1,"jsonMap",JSON.objToJson(q.getJsonMap())));
            sb.append(XMLCData(tabs+1,"changeLogMap",JSON.objToJson(q.getChangeLogMap())));
            if (q.getQuestionComment()!=null) {
                sb.append(XMLCData(tabs + 1, "questionCommentMsg", q.getQuestionComment().getMessage()));
                // A null icon is written as an empty element.
                sb.append(XMLString(tabs + 1, "questionCommentIcon", q.getQuestionComment().getIcon()));
            }
            // The counter is capped at 8, so from the ninth text on, every text uses ARTSTRING[8].
            // With eleven texts the indexes are 0 to 8, then 8 and 8. ARTSTRING therefore needs at
            // least nine entries.
            int i = 0;
            for (ExportLettoTextV1 text:q.getLettoTexte()) {
                sb.append(toXML(text,tabs+1, ExportQuestionV1.ARTSTRING[i],conf));
                i++;
                if (i>8) i = 8;
            }
            // All subquestions and dataset definitions are written after all texts, each as its
            // own element.
            for (ExportSubQuestionV1 sq:q.getSubQuestions()) {
                sb.append(toXML(sq,tabs+1,conf));
            }
            for (ExportDatasetDefinitionV1 ds:q.getDatasetDefinitions()) {
                sb.append(toXML(ds,tabs+1,conf));
            }
            sb.append(tab(tabs)+"</question>\n");
            xml.add(sb.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException("Frage " + q.getName() + " kann nicht exportiert werden: " + ex.getMessage());
        }
    }

    public String toXML(ExportLettoTextV1 lettoText, int tabs, String textart, XMLconfig conf) {
        StringBuilder sb = new StringBuilder();
        // The id, format and art values go into the attributes without escaping.
        sb.append(tab(tabs)+"<text art=\""+textart+"\" id=\""+lettoText.getId()+"\" format=\""+lettoText.getFormat()+"\">");
        // A line break and indentation are added only when files follow, so a text without files
        // keeps its closing tag right after the content element.
        if (lettoText.getFiles().size()>0) {
            sb.append("\n"+tab(tabs+1));
        }
        // XMLCData adds its own indentation at tabs and a trailing line break around the content
        // element.
        sb.append(XMLCData(tabs,"inhalt",lettoText.getText()));
        if (lettoText.getFiles().size()>0) sb.append("\n");
        for (ExportLettoFileV1 f:lettoText.getFiles()) {
            sb.append(toXML(f,tabs+1,conf));
        }
        if (lettoText.getFiles().size()>0) sb.append(tab(tabs));
        sb.append("</text>\n");
        return sb.toString();
    }

    /**
     * Writes the file's attributes, then either a web path or the base64 content as a child
     * element.
     */
    public String toXML(ExportLettoFileV1 file, int tabs, XMLconfig conf) {
        StringBuilder sb = new StringBuilder();
        FileTransferDto fileTransferDto = file.getFile();
        String webPath = fileTransferDto.getUrl();
        String inhalt = fileTransferDto.getBase64Content();
        String md5 = "";
        try {
            // The MD5 value is taken as the last path segment, split on / or \, up to its first
            // dot; "dir/abc.png" gives "abc". If the path is null, splitting throws, md5 stays
            // empty and the attribute is left out.
            String[] p = file.getFile().getFilePath().split("[/\\\\]");
            md5 = p[p.length-1].split("\\.")[0];
        } catch( Exception ignored) { }
        // The width gets "px" when getBreite is "Pixel", ignoring case, and "%" otherwise. The
        // height is written without a unit, and attribute values are not escaped.
        sb.append(tab(tabs)+"<file filename=\""+file.getFilename()+"\" id=\""+file.getId()+"\" ext=\""+file.getExtension()+"\"" +
                (md5.length()>0?
                 " md5=\""+md5+"\""
                 : "")
                +" filePath=\""+file.getFile().getFilePath()+"\" width=\""+file.getTagWidth()+(file.getBreite().equalsIgnoreCase("Pixel") ? "px" : "%")+"\" height=\""+file.getTagHeight()+"\" title=\"" +
                file.getTagTitle() + "\" alt=\""+file.getTagAlt()+"\" style=\""+file.getTagStyle()+"\">\n");
        // A web path takes precedence over the base64 content. With neither set, the element stays
        // empty.
        if (webPath != null && !webPath.isEmpty()) {
            sb.append(XMLCData(tabs+1,"webPath",webPath));
        } else if (inhalt != null && inhalt.length() > 0) {
            sb.append(XMLCData(tabs+1,"base64",inhalt));
        }
        sb.append(tab(tabs)+"</file>\n");
        return sb.toString();
    }

    /**
     * Writes the subquestion's fields and then each of its answers, nested one level deeper.
     */
    public String toXML(ExportSubQuestionV1 sq, int tabs, XMLconfig conf) {
        // A value that is null or not an enum name stays null, and its element is omitted.
        AntwortenMischen antwortenMischen = null;
        Schwierigkeit schwierigkeit = null;
        SQMODE sqmode = null;
        try { antwortenMischen = AntwortenMischen.valueOf(sq.getShuffleAnswers()); } catch (Exception ignored) { }
        try { schwierigkeit = Schwierigkeit.valueOf(sq.getSchwierigkeit()); } catch (Exception ignored) { }
        // Unlike the Moodle writer, the mode string must be an exact SQMODE name here.
        try { sqmode = SQMODE.valueOf(sq.getMode()); } catch (Exception ignored) { }
        StringBuilder sb = new StringBuilder();
        sb.append(tab(tabs)+"<subquestion>\n");
        sb.append(XMLInt(tabs+1,"id",sq.getId()));
        sb.append(XMLDouble(tabs+1,"grade",sq.getGrade()));
        if (sqmode!=null) sb.append(XMLInt(tabs + 1, "mode", sqmode.ordinal()));
        sb.append(XMLCData(tabs+1,"name",sq.getName()));
        sb.append(XMLCData(tabs+1,"maxima",sq.getMaxima()));
        sb.append(XMLCData(tabs+1,"plugininfo",sq.getPluginInfo()));
        if(antwortenMischen!=null) sb.append(XMLInt(tabs+1,"shuffleAnswers",antwortenMischen.getId()));
        if(schwierigkeit!=null) sb.append(XMLInt(tabs+1,"schwierigkeit",schwierigkeit.getId()));
        for (ExportAnswerV1 a:sq.getAnswers()) {
            sb.append(toXML(a,tabs+1,conf));
        }
        sb.append(tab(tabs)+"</subquestion>\n");
        return sb.toString();
    }

    /**
     * Every text field is stored as CDATA. The tolerance stays as the raw string, such as "10%",
     * instead of being parsed into a value and type.
     */
    public String toXML(ExportAnswerV1 a, int tabs, XMLconfig conf) {
        StringBuilder sb = new StringBuilder();
        sb.append(tab(tabs)+"<answer>\n");
        sb.append(XMLInt(tabs+1,"id",a.getId()));
        sb.append(XMLDouble(tabs+1,"fraction",a.getFraction()));
        sb.append(XMLCData(tabs+1,"format",a.getFormat()));
        sb.append(XMLCData(tabs+1,"text",a.getText()));
        sb.append(XMLCData(tabs+1,"feedback",a.getFeedback()));
        sb.append(XMLCData(tabs+1,"tolerance",a.getTolerance()));
        sb.append(XMLInt(tabs+1,"correctAnswerFormat",a.getCorrectAnswerFormat()));
        sb.append(XMLInt(tabs+1,"correctAnswerLength",a.getCorrectAnswerLength()));
        sb.append(XMLCData(tabs+1,"maxima",a.getMaxima()));
        sb.append(XMLCData(tabs+1,"answer",a.getAnswer()));
        sb.append(XMLCData(tabs+1,"einheit",a.getEinheit()));
        sb.append(tab(tabs)+"</answer>\n");
        return sb.toString();
    }

    /**
     * The items stay as the raw ";" separated string inside one CDATA element, rather than being
     * split into elements.
     */
    public String toXML(ExportDatasetDefinitionV1 ds, int tabs, XMLconfig conf) {
        StringBuilder sb = new StringBuilder();
        sb.append(tab(tabs)+"<dataset>\n");
        sb.append(XMLInt(tabs+1,"id",ds.getId()));
        sb.append(XMLCData(tabs+1,"status",ds.getStatus()));
        sb.append(XMLCData(tabs+1,"name",ds.getName()));
        sb.append(XMLCData(tabs+1,"type",ds.getType()));
        sb.append(XMLCData(tabs+1,"distribution",ds.getDistribution()));
        sb.append(XMLCData(tabs+1,"minimum",ds.getMinimum()));
        sb.append(XMLCData(tabs+1,"maximum",ds.getMaximum()));
        sb.append(XMLCData(tabs+1,"decimals",ds.getDecimals()));
        sb.append(XMLInt(tabs+1,"itemcount",ds.getItemcount()));
        sb.append(XMLCData(tabs+1,"zahlenbereich",ds.getZahlenbereich()));
        sb.append(XMLInt(tabs+1,"ziffern",ds.getZiffern()));
        sb.append(XMLCData(tabs+1,"einheit",ds.getEinheit()));
        sb.append(XMLCData(tabs+1,"items",ds.getItems()));
        sb.append(tab(tabs)+"</dataset>\n");
        return sb.toString();
    }


}
