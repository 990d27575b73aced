/*
 * Reads a Moodle quiz XML document into a tree of export categories that hold questions,
 * sub-questions, answers, texts and embedded files. parseXMLnode walks the quiz's question
 * elements in document order. Entries of type category or test move the shared actualCategory
 * pointer through addCategoryPath. Every other entry is built by XMLgetQuestion and appended to
 * whichever category is current at that moment, so a question lands under the last category entry
 * before it. XMLgetQuestion delegates to the static helpers parseLettoText, parseMoodleFile,
 * parseAnswer, parseSubQuestion and parseDatasetDefinition, then post-processes cloze markers,
 * units and sub-question modes; finally reduce strips wrapper categories before the root is
 * returned.
 */
package at.letto.exportservice.xml;

import at.letto.export.dto.FileTransferDto;
import at.letto.export.dto.ImportExportDto;
import at.letto.export.dto.category.ExportCategoryV1;
import at.letto.export.dto.questions.ExportAnswerV1;
import at.letto.export.dto.questions.ExportDatasetDefinitionV1;
import at.letto.export.dto.questions.ExportLettoFileV1;
import at.letto.export.dto.questions.ExportLettoTextV1;
import at.letto.export.dto.questions.ExportQuestionCommentV1;
import at.letto.export.dto.questions.ExportQuestionV1;
import at.letto.export.dto.questions.ExportSubQuestionV1;
import at.letto.exportservice.dto.ImportParams;
import at.letto.exportservice.service.ExportImportService;
import at.letto.exportservice.service.threads.XmlImport;
import at.letto.exportservice.xml.moodle.MoodleUnit;
import at.letto.math.html.HTMLParser;
import at.letto.math.html.HTMLmain;
import at.letto.service.base.BaseImageService;
import at.letto.tools.RegExp;
import at.letto.tools.enums.AntwortenMischen;
import at.letto.tools.enums.Breite;
import at.letto.tools.enums.IconType;
import at.letto.tools.enums.LueckentextMode;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.enums.Schwierigkeit;
import at.letto.tools.html.HTMLMODE;
import at.letto.tools.html.HTMLtool;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Moodle-specific XMLfile whose parse state lives in the two category fields, so one instance must
 * not run two parses at the same time; the static helpers below need no instance and work only on
 * the node and ImportParams passed in.
 */
public class XMLfileMoodle extends XMLfile {

    /**
     * Version codes for the XMLconfig "version" key. parseXMLnode stores MOODLE_V2 as the default,
     * a non-empty quiz mode attribute replaces it with any string, and the resulting string is
     * handed to XMLgetQuestion.
     */
    public static final String MOODLE_V1 = "10";
    public static final String MOODLE_V2 = "20";
    public static final String MOODLE_V2_SQL = "21";
    public static final String MOODLE_V2_SQL_Online = "22";

    /**
     * Root of the category tree being built; at the end of parseXMLnode it is replaced by the
     * subtree that reduce selects.
     */
    private ExportCategoryV1 rootCategory;
    /**
     * Category that receives newly parsed questions; addCategoryPath moves it, always starting
     * again from rootCategory.
     */
    private ExportCategoryV1 actualCategory;

    // Toleranzen beim antworten einer Frage
    public static final int TOL_REL = 1; // Toleranz im verhältnis zum Wert. z.B. 4 ±5% -> 3,8-4,2
    public static final int TOL_NOM = 2; // Absolutwert z.B. 4 ± 1 -> 3-5
    public static final int TOL_GEO = 3; // Geometrische Toleranz z.B. 4 * 1,1 bis 4/1,1

    /**
     * Starts with an empty-named root so that addCategoryPath can be called directly on a new
     * instance; parseXMLnode creates a fresh root of its own anyway.
     */
    public XMLfileMoodle() {
        rootCategory = new ExportCategoryV1();
        rootCategory.setName("");
        actualCategory = rootCategory;
    }

    /*
        ==================================================================================================
        DTD PRÜFUNG
        ==================================================================================================
    */
    @Override
    public boolean checkRootElementName(String element) {
        // getElementName comes from the base class; the check is case-sensitive and accepts only
        // "quiz".
        String name = getElementName(element);
        if(name.equals("quiz")) {
            return true;
        } else {
            return false;
        }

    }

/*
    Entfernt vor dem Auslesen in allen Zeilen die Pfadpräfixe
    "$course$/" und "$system$/".
 */
    @Override
    public void readContentPrepare(Vector<String> inhalt) {
        // Rewrites each line in place, e.g. "$course$/Top/Physik" becomes "Top/Physik", so that
        // addCategoryPath, which splits on "/", does not create a category literally named
        // "$course$" or "$system$".
        for(int i = 0; i < inhalt.size(); i++) {
            inhalt.set(i, inhalt.get(i)
                    .replaceAll("\\$course\\$\\/","")
                    .replaceAll("\\$system\\$\\/",""));
        }
    }

    /*
        ==================================================================================================
        XML Parser
        ==================================================================================================
    */
    @Override
    public ImportExportDto parseXMLnode(Element root, XMLconfig conf, ImportParams importParams) {
        // Reset so that a reused instance starts from an empty tree; without it, categories and
        // questions from an earlier document would mix into this result.
        rootCategory = new ExportCategoryV1();
        rootCategory.setName("");
        actualCategory = rootCategory;

        // Only a root element named quiz is read; any other root yields just the empty root
        // category after reduce.
        if(root.getNodeName().equals("quiz") && root.getNodeType() == Node.ELEMENT_NODE) {
            // Default version; it is set before the attributes are read so that a mode attribute
            // can override it.
            conf.set("version", MOODLE_V2);
            NamedNodeMap attr_quiz = root.getAttributes();
            for(int k = 0; k < attr_quiz.getLength(); k++) {
                if(attr_quiz.item(k).getNodeType() == Node.ATTRIBUTE_NODE && attr_quiz.item(k).getNodeName().equals("mode")) {
                    String mode = attr_quiz.item(k).getNodeValue();
                    // An empty mode attribute keeps the default "20" instead of clearing the
                    // version.
                    if (mode.length() > 0)
                        conf.set("version", mode);
                }
                if(attr_quiz.item(k).getNodeType() == Node.ATTRIBUTE_NODE && attr_quiz.item(k).getNodeName().equals("databaseinfo")) {
                    conf.set("databaseinfo", attr_quiz.item(k).getNodeValue());
                }
            }

            // Question elements are handled strictly in document order, because each category
            // entry changes the target for all questions that follow it.
            NodeList c = root.getChildNodes();
            for(int i = 0; i < c.getLength(); i++) {
                Node n = c.item(i);
                if(n.getNodeName().equals("question") && n.getNodeType() == Node.ELEMENT_NODE) {
                    NamedNodeMap attr = n.getAttributes();
                    for(int j = 0; j < attr.getLength(); j++) {
                        // A question element is acted on once per attribute named "type"; an
                        // element without one is ignored entirely.
                        if(attr.item(j).getNodeType() == Node.ATTRIBUTE_NODE && attr.item(j).getNodeName().equals("type")) {
                            // Category and test entries only switch the current category and
                            // create no question.
                            if(attr.item(j).getNodeValue().equals("category")) {
                                XMLgetCategory(n);
                            } else if(attr.item(j).getNodeValue().equals("test")) {
                                XMLgetCategory(n);
                            } else {
                                // The question goes into actualCategory as it stands now;
                                // questions that come before any category entry end up in the
                                // root.
                                XMLgetQuestion(actualCategory, attr.item(j).getNodeValue(), n, conf.getString("version"), importParams);
                            }
                        }
                    }
                }
            }
        }
        /*
            Kategorienstamum ausdünnen
         */
        rootCategory = reduce(rootCategory);
        // rootCategory was just replaced by the subtree reduce picked; clearing its parent makes
        // the returned category a standalone root, even when it was a nested category before.
        rootCategory.setParent(null);


        // The category tree itself is the ImportExportDto result.
        return rootCategory;
    }

    /*
        Falls Kategorienstamum nur einen Unterstamm enthält,
        dann den überspringen!
     */
    private ExportCategoryV1 reduce(ExportCategoryV1 c) {
        // Wenn Kategorie insgesamt keine Fragen enthält
        if(c.countQuestions() == 0)
            return c;
        // Wenn Fragen direkt in der Kategorie liegen
        if(c.getQuestions().size() > 0)
            return c;
        // Wenn keine Kategorie -> zurückgeben
        if(c.getCategories().size() == 0)
            return c;
        // Wenn nur eine Kategorie vorhanden -> überspringen
        if(c.getCategories().size() == 1)
            return reduce(c.getCategories().get(0));
        // wenn mehrere Unterkategorien vorhanden sind, dann nur die überpringen, die eine "Frage" enthalten!
        int nk = 0;
        // Worked example: root → Top → {Physik with 5 questions, Leer with none}. Root has no
        // direct questions and one child, so recursion goes to Top. Top has two children, but only
        // Physik counts questions, so recursion continues into Physik. Physik holds questions
        // directly and is returned. If two or more children count questions, c itself is kept.
        ExportCategoryV1 nkc = null;
        for(ExportCategoryV1 category : c.getCategories()) {
            if(category.countQuestions() > 0) {
                nk++;
                nkc = category;
            }
        }
        // falls eine Kategorie mit Fragen -> überspringen
        if(nk == 1 && nkc != null)
            return reduce(nkc);
        // ansonsten wie gehabt auf Nummer sicher gehen
        return c;
    }
    /*
        Frage holen
     */

    private boolean XMLgetQuestion(ExportCategoryV1 category, String typ, Node n, String version, ImportParams importParams) {
        // Any exception during parsing is caught below; the question is only added to the category
        // near the end, so a failure before that leaves the category unchanged.
        try {
            ExportQuestionV1 question = new ExportQuestionV1();
            // Maps the Moodle type attribute string, e.g. the value of type="numerical", to the
            // internal QuestionType, which is stored as its string form.
            QuestionType questionType = QuestionType.getType(typ);
            question.setQuestionType(questionType.toString());
            question.setCategory(category);
            String image = "";
            String imagepath = "";
            // Clearing first makes the following size check decide on its own whether index 0
            // exists.
            question.getSubQuestions().clear();
            // These types get one empty sub-question up front because later steps use index 0
            // directly: matching subquestion elements add answers to it and the numeric unit step
            // reads it. Other types start with none and gain sub-questions from answer elements or
            // cloze markers.
            if( (questionType == QuestionType.MoodleCalculated
                    || questionType == QuestionType.MoodleCalculated_Multi
                    || questionType == QuestionType.MoodleCalculated_Simple
                    || questionType == QuestionType.MoodleMultichoice
                    || questionType == QuestionType.MoodleNumerical
                    || questionType == QuestionType.MoodleMatching
                    || questionType == QuestionType.MoodleShortAnswer
                    || questionType == QuestionType.MoodleTrueFalse
                )
                && question.getSubQuestions().size() < 1) {
                question.getSubQuestions().add(new ExportSubQuestionV1());
            }
            // Units collected from the units element; they are used only for the numeric unit
            // fallback after the loop.
            List<MoodleUnit> units = new ArrayList<>();
            // Pads the list to six texts so that the fixed slots can be filled with set(), which
            // would throw on a shorter list. Slot 0 holds the question text, 1 the general
            // feedback, 2 to 4 the correct, partially correct and incorrect feedback, and 5 the
            // grader info; hints are appended from index 6 on.
            while(question.getLettoTexte().size() < 6) {
                ExportLettoTextV1 lettoText = new ExportLettoTextV1();
                question.getLettoTexte().add(lettoText);
            }

            NodeList c = n.getChildNodes();

            // Texteingabe stays the mode unless a single element follows.
            if(question.getSingle() == null) {
                question.setSingle(LueckentextMode.Texteingabe.toString());
            }

            // Child elements may come in any order; element names not listed in the switch are
            // ignored.
            for(int i = 0; i < c.getLength(); i++) {
                Node sn = c.item(i);
                String nodename = sn.getNodeName();
                if(nodename != null && sn.getNodeType() == Node.ELEMENT_NODE) {
                switch(nodename) {
                    case "questiontext":
                        question.getLettoTexte().set(0, parseLettoText(sn, importParams));
                        break;
                    case "generalfeedback":
                        question.getLettoTexte().set(1, parseLettoText(sn, importParams));
                        break;
                    case "correctfeedback":
                        question.getLettoTexte().set(2, parseLettoText(sn, importParams));
                        break;
                    case "partiallycorrectfeedback":
                        question.getLettoTexte().set(3, parseLettoText(sn, importParams));
                        break;
                    case "incorrectfeedback":
                        question.getLettoTexte().set(4, parseLettoText(sn, importParams));
                        break;
                    case "graderinfo":
                        question.getLettoTexte().set(5, parseLettoText(sn, importParams));
                        break;
                    case "hint":
                        // Hints are appended after the six fixed slots, in document order.
                        question.getLettoTexte().add(parseLettoText(sn, importParams));
                        break;
                    case "name":
                        question.setName(XmlImport.getTextNode(sn));
                        break;
                    //----
                    case "id":
                        question.setId(XmlImport.getIntNode(sn));
                        break;
                    case "idUser":
                        question.setIdUser(XmlImport.getLongNode(sn));
                        break;
                    case "single":
                        // Einfachauswahl / Mehrfachauswahl
                        String single = XmlImport.getStringNode(sn);
                        // Decoding order: all digits → LueckentextMode.getType(int); "true" or
                        // "false", ignoring case and surrounding spaces → SingleChoice or
                        // MultipleChoice; otherwise an exact enum constant name. Anything else
                        // falls back to MultipleChoice. For example " TRUE " becomes SingleChoice,
                        // and "2" goes through getType(2).
                        if(single != null) {
                            LueckentextMode lm = LueckentextMode.MultipleChoice;
                            if(single.matches("^\\d+$")) {
                                lm = LueckentextMode.getType(XmlImport.getIntNode(sn));
                            } else if(single.trim().toLowerCase().equals("true")) {
                                lm = LueckentextMode.SingleChoice;
                            } else if(single.trim().toLowerCase().equals("false")) {
                                lm = LueckentextMode.MultipleChoice;
                            } else {
                                // Probiere ob Wert als String erkannnt wird!
                                try {
                                    lm = Enum.valueOf(LueckentextMode.class, single.trim());
                                } catch (Exception e) {
                                    // Wert bleibt also Standard!
                                }
                            }
                            question.setSingle(lm.toString());
                        }
                        break;
                    case "shuffleanswers":
                        // Antworten mischen
                        String sA = XmlImport.getStringNode(sn);
                        // Same decoding as for single: digits → AntwortenMischen.getType(int),
                        // "false" → Nicht_mischen, "true" or any unrecognised value → Mischen.
                        if(sA != null) {
                            AntwortenMischen am = AntwortenMischen.Mischen;
                            if(sA.matches("^\\d+$")) {
                                am = AntwortenMischen.getType(XmlImport.getIntNode(sn));
                            } else if(sA.trim().toLowerCase().equals("true")) {
                                am = AntwortenMischen.Mischen;
                            } else if(sA.trim().toLowerCase().equals("false")) {
                                am = AntwortenMischen.Nicht_mischen;
                            } else {
                                // Probiere ob Wert als String erkannnt wird!
                                try {
                                    am = Enum.valueOf(AntwortenMischen.class, sA.trim());
                                } catch (Exception e) {
                                    // Wert bleibt also Standard!
                                }
                            }
                            question.setShuffleAnswers(am.toString());
                        }
                        break;
                    case "defaultgrade":
                        question.setPunkte(XmlImport.getDoubleNode(sn));
                        break;
                    case "penalty":// Strafpunkte
                        // The penalty is kept as the raw string and not parsed to a number.
                        question.setAbzug(XmlImport.getStringNode(sn));
                        break;
                    case "hidden":
                        question.setHidden(XmlImport.getIntNode(sn));
                        break;
                    case "tag":
                        question.setTag(XmlImport.getCDataNode(sn));
                        break;
                    case "noautocorrect":
                        question.setNoAutoCorrect(XmlImport.getIntNode(sn));
                        break;
                    case "usecase":
                        question.setUsecase(XmlImport.getIntNode(sn));
                        break;
                    case "synchronize":
                        question.setSynchronize(XmlImport.getIntNode(sn));
                        break;
                    case "answernumbering":
                        question.setAnswerNumbering(XmlImport.getCDataNode(sn));
                        break;
                    case "unitGradingType":
                        question.setUnitGradingType(XmlImport.getIntNode(sn));
                        break;
                    case "unitPenalty":
                        question.setUnitPenalty(XmlImport.getDoubleNode(sn));
                        break;
                    case "showUnits":
                        question.setShowUnits(XmlImport.getIntNode(sn));
                        break;
                    case "unitsLeft":
                        question.setUnitsLeft(XmlImport.getIntNode(sn));
                        break;
                    case "maxima":
                        question.setMaxima(XmlImport.getCDataNode(sn));
                        break;
                    case "maximaangabe":
                        question.setMaximaAngabe(XmlImport.getCDataNode(sn));
                        break;
                    case "responseformat":
                        question.setResponseFormat(XmlImport.getCDataNode(sn));
                        break;
                    case "responsefieldlines":
                        question.setResponseFieldLines(XmlImport.getIntNode(sn));
                        break;
                    case "attachments":
                        question.setAttachments(XmlImport.getIntNode(sn));
                        break;
                    case "md5":
                        question.setMd5(XmlImport.getCDataNode(sn));
                        break;
                    case "plugins":
                        question.setPlugins(XmlImport.getCDataNode(sn));
                        break;


                    case "sendToParser":
                        question.setSendToParser(XmlImport.getBooleanNode(sn));
                        break;

                    case "preCalc":
                        question.setPreCalc(XmlImport.getBooleanNode(sn));
                        break;

                    case "useSymbolicMode":
                        question.setUseSymbolicMode(XmlImport.getBooleanNode(sn));
                        break;

                    case "info":
                        question.setQuestionInfo(XmlImport.getCDataNode(sn));
                        break;

                    case "licenceKey":
                        question.setLicenceKey(XmlImport.getCDataNode(sn));
                        break;

                    case "streng":
                        question.setStreng(XmlImport.getBooleanNode(sn));
                        break;

                    case "konstanteMitProzent":
                        question.setKonstanteMitProzent(XmlImport.getBooleanNode(sn));
                        break;

                    case "addDocumentsPossible":
                        question.setAddDocumentsPossible(XmlImport.getBooleanNode(sn));
                        break;

                    case "randomDataset":
                        question.setRandomDataset(XmlImport.getBooleanNode(sn));
                        break;


                    //----
                    case "image":
                        // image and image_base64 are only combined after the loop, so the two
                        // elements may come in either order.
                        imagepath = XmlImport.getStringNode(sn);
                        break;
                    case "image_base64":
                        image = XmlImport.getStringNode(sn);
                        break;
                    // File elements at question level are skipped; embedded files are read inside
                    // parseLettoText from the text elements that contain them.
                    case "file":
                        break;
                    case "questionCommentMsg" : {
                        // The comment object is created by whichever of msg or icon comes first.
                        // The question id is read at that moment, so an id element that comes
                        // later is not reflected in it. A comment created from a message alone
                        // gets the PROCESSING icon.
                        String msg = XmlImport.getCDataNode(sn);
                        if(msg != null) {
                            if(question.getQuestionComment() == null) {
                                question.setQuestionComment(new ExportQuestionCommentV1(0, question.getId(), msg, IconType.PROCESSING.toString() ));
                            } else {
                                question.getQuestionComment().setMessage(msg);
                            }
                        }
                        break;
                    }
                    case "questionCommentIcon" : {
                        String icon = XmlImport.getStringNode(sn);
                        if(icon != null && icon.length() > 0) {
                            if(question.getQuestionComment() == null) {
                                question.setQuestionComment(new ExportQuestionCommentV1(0, question.getId(), "", icon ));
                            } else {
                                question.getQuestionComment().setIcon(icon);
                            }
                        }
                        break;
                    }
                    case "subquestion":
                        // For matching, each subquestion element becomes an answer of the single
                        // pre-seeded sub-question; for ClozeCalc, each one becomes a full
                        // sub-question of its own.
                        if(questionType == QuestionType.MoodleMatching) {
                            question.getSubQuestions().get(0).getAnswers().add(parseAnswer(sn, importParams));
                        }
                        if(questionType == QuestionType.MoodleClozeCalc) {
                            question.getSubQuestions().add(parseSubQuestion(sn, importParams));
                        }
                        break;
                    case "answer":
                        // für Numerische Antworten -> Spezial!!!
                        if(question.getSubQuestions().size() == 0) {
                            question.getSubQuestions().add(new ExportSubQuestionV1());
                        }
                        question.getSubQuestions().get(0).getAnswers().add(parseAnswer(sn, importParams));
                        break;

                    case "dataset_definitions":
                        // Only dataset_definition element children are parsed; any other child of
                        // dataset_definitions is skipped.
                        NodeList c1 = sn.getChildNodes();
                        for(int j = 0; j < c1.getLength(); j++) {
                            Node dataset = c1.item(j);
                            if(dataset.getNodeName().equals("dataset_definition") && dataset.getNodeType() == Node.ELEMENT_NODE) {
                                question.getDatasetDefinitions().add(parseDatasetDefinition(dataset, importParams));
                            }
                        }
                        break;

                    case "tags":
                        // For each tag element, setTag is first called with its text child and
                        // then with what NodeImportTagText returns for the current tag and that
                        // tag node; later tag elements repeat this, so the final value comes from
                        // the last one.
                        NodeList c_tag = sn.getChildNodes();
                        for(int j = 0; j < c_tag.getLength(); j++) {
                            if(c_tag.item(j).getNodeName().equals("tag") && c_tag.item(j).getNodeType() == Node.ELEMENT_NODE) {
                                NodeList c2 = c_tag.item(j).getChildNodes();
                                for(int k = 0; k < c2.getLength(); k++) {
                                    if(c2.item(k).getNodeName().equals("text") && c2.item(k).getNodeType() == Node.ELEMENT_NODE) {
                                        question.setTag(XmlImport.getStringNode(c2.item(k)));
                                    }
                                }
                                question.setTag(XmlImport.NodeImportTagText(question.getTag(), c_tag.item(j), "tag"));
                            }
                        }
                        break;


                    case "units":
                        // Each unit element is wrapped in a MoodleUnit; other children are
                        // skipped.
                        NodeList c2 = sn.getChildNodes();
                        for(int j = 0; j < c2.getLength(); j++) {
                            Node unitnode = c2.item(j);
                            if(unitnode.getNodeName().equals("unit") && unitnode.getNodeType() == Node.ELEMENT_NODE) {
                                units.add(new MoodleUnit(unitnode));
                            }
                        }
                        break;

                }
                }
            }

            // Both values must be longer than one character; the decoded image is attached to the
            // files of the question text in slot 0.
            if(image.length() > 1 && imagepath.length() > 1) {
                // Example: "Bilder/Größe 1.png" becomes "Bilder-Groesse-1.png". Umlauts and ß are
                // transliterated first so they survive the final filter, "/", space and "_" turn
                // into "-", and then everything that is not a letter, digit, "-", "_" or "." is
                // removed.
                String fn = imagepath.replaceAll("ö","oe").replaceAll("ü","ue").replaceAll("ä","ae").replaceAll("Ü","Ue").replaceAll("Ö","Oe").replaceAll("Ä","Ae").replaceAll("ß","ss").replace("/","-").replace(" ","-").replace("_","-").replaceAll("[^a-zA-Z0-9\\-_\\.]","");
                List<ExportLettoFileV1> files = question.getLettoTexte().get(0).getFiles();
                ExportLettoFileV1 file = new ExportLettoFileV1();
                FileTransferDto fto = new FileTransferDto();
                fto.setBase64Content(image);
                file.setFilename(fn);
                file.setFile(fto);
                files.add(file);
            }

            /*
             * Moodle Cloze Question
             */
            if(questionType == QuestionType.MoodleCloze || questionType == QuestionType.MoodleClozeCalc) {
                // Cloze processing rebuilds the question text: each {n:MODE:answers} marker
                // becomes "<Qn>", with n counted from 0, and a sub-question of that name is added.
                // p marks the end of the previous marker, so the text between markers is copied
                // unchanged.
                int p = 0;
                int qn = 0;
                String text = "";
                ExportLettoTextV1 questionText = question.getLettoTexte().get(0);

				/*
					{1:SHORTANSWER_C:~alsonotcorrect#no wrong.~%0%=Fribourg#The capital should start with F}
				 */
                List<MatchResult> stellen = RegExp.findMatches("\\{\\d+\\:[^\\}]*\\}", questionText.getText());
                for(MatchResult r : stellen) {
                    text += questionText.getText().substring(p, r.start());
                    String qs = r.group(0);
                    String qns = "Q"+qn;
                    text += "<"+qns+">";
                    ExportSubQuestionV1 sq = new ExportSubQuestionV1();
                    sq.setName(qns);

                    String nr = "";
                    String nu = "";
                    String aw = "";
                    try {
                        // Splits a marker into weight, mode and answer list. For example
                        // "{2:MULTICHOICE:=Wien#Richtig~%50%Graz}" gives grade 2.0, the mode
                        // SQMODE.parse("MULTICHOICE") and the answer list
                        // "=Wien#Richtig~%50%Graz".
                        Matcher m = Pattern.compile("\\{(\\d+\\.?\\d*)\\:([^\\:]+)\\:(.+)\\}").matcher(qs);
                        if(m.find()) {
                            MatchResult matchResult = m.toMatchResult();
                            nr = matchResult.group(1);
                            nu = matchResult.group(2);
                            aw = matchResult.group(3);
                            sq.setGrade(Double.parseDouble(nr));
                            sq.setMode(SQMODE.parse(nu).toString());
                            // Answers are separated by "~"; pieces that are empty or only
                            // whitespace, such as the one before a leading "~", are skipped.
                            String[] a = aw.split("\\~");
                            for(String s : a) {
                                if(s.replaceAll("\\s", "").length() > 0) {
                                    ExportAnswerV1 answer = new ExportAnswerV1();
                                    // Prefix "=" gives fraction 100 and "%n%" gives n. For example
                                    // "%50%Graz" gives 50 and the remaining text "Graz". Without a
                                    // prefix the fraction is left untouched.
                                    m = Pattern.compile("(\\=|\\%\\d+\\%)(.*)").matcher(s);
                                    if(m.find()) {
                                        MatchResult mr = m.toMatchResult();
                                        if(mr.group(1).equals("=")) {
                                            answer.setFraction(100);
                                        } else if(mr.group(1).length() > 0) {
                                            answer.setFraction(Integer.parseInt(mr.group(1).replaceAll("\\%","")));
                                        } else {
                                            answer.setFraction(0);
                                        }
                                        s = mr.group(2);
                                    }
                                    // The greedy first group splits at the last "#":
                                    // "Wien#Richtig" gives text "Wien" and feedback "Richtig".
                                    // Without a "#" the whole piece becomes the text.
                                    m = Pattern.compile("(.*)\\#(.*)").matcher(s);
                                    if(m.find()) {
                                        MatchResult mr = m.toMatchResult();
                                        answer.setText(mr.group(1));
                                        answer.setFeedback(mr.group(2));
                                    } else {
                                        answer.setText(s);
                                    }
                                    // Surrounding double quotes are removed, so "\"Wien\"" is
                                    // stored as Wien.
                                    if(answer.getText().startsWith("\"") && answer.getText().endsWith("\"")) {
                                        answer.setText(answer.getText().substring(1, answer.getText().length()-1));
                                    }
                                    sq.getAnswers().add(answer);
                                }
                            }
                        }
                    } catch(IllegalStateException e) {
                    }
                    // The sub-question is added even when the inner pattern did not match; it then
                    // has no answers, but its <Qn> placeholder is still in the text.
                    question.getSubQuestions().add(sq);
                    p = r.end();
                    qn++;
                }
                // Appends the text after the last marker; with no markers the question text stays
                // as it was.
                text += questionText.getText().substring(p);
                questionText.setText(text);
            }

            /*
             * Moodle calculated NUMERICAL
             */
            if(questionType == QuestionType.MoodleCalculated
                || questionType == QuestionType.MoodleCalculated_Multi
                || questionType == QuestionType.MoodleCalculated_Simple
                || questionType == QuestionType.MoodleNumerical
                ) {
                // Unit fallback for numeric types: if the first answer has no unit, the first unit
                // whose multiplier lies within 0.00001 of 1 is used. With units km (1000) and m
                // (1) that gives "m". A numeric question without any answer element fails here,
                // and the outer catch drops the question.
                ExportSubQuestionV1 sq = question.getSubQuestions().get(0);

                String eh = sq.getAnswers().get(0).getEinheit();
                if(eh == null || eh.length() < 1) {
                    sq.getAnswers().get(0).setEinheit("");
                    for(MoodleUnit u : units) {
                        if(sq.getAnswers().get(0).getEinheit().length() < 1) {
                            if(u.getMultiplier() > 0.99999 && u.getMultiplier() < 1.00001) {
                                sq.getAnswers().get(0).setEinheit(u.getUnit_name());
                            }
                        }
                    }
                }
            }
            // Fixes the mode of every sub-question for these two types, overriding any mode set
            // while parsing.
            switch(questionType) {
                case MoodleMatching:
                    for(ExportSubQuestionV1 sq : question.getSubQuestions()) {
                        sq.setMode("ZUORDNUNG"); // Bei Moodle gibts nur die ZUORDNUNG!
                    }
                    break;
                case MoodleMultichoice:
                    for(ExportSubQuestionV1 sq : question.getSubQuestions()) {
                        sq.setMode("MULTICHOICE");
                    }
                    break;
                default:
                    break;
            }

            // The question is added before the name check, so the fallback number is the
            // category's new question count: the third question in a category is named
            // "Imported-Question 3".
            category.getQuestions().add(question);
            if(question.getName().trim().length() == 0) {
                question.setName("Imported-Question " + category.getQuestions().size());
            }
            return true;

        } catch(Exception ex) {
            // Only the exception's string form is logged; parseXMLnode ignores the false return
            // and simply goes on with the next element.
            ExportImportService.LOGGER.error("EXCEPTION(" + ex + ") while parsing Question in Moodle-XML");
            return false;
        }
    }

    /**
     * Bestimmt den Pfad für eine Kategorie
     * @param n
     */
    private void XMLgetCategory(Node n) {
        // Walks category/text and passes every text and CDATA child of each text element to
        // addCategoryPath as a separate path. Each call restarts from the root, so the last one
        // decides the current category.
        NodeList c = n.getChildNodes();
        // category auslesen
        for(int i = 0; i < c.getLength(); i++) {
            Node cat = c.item(i);
            if(cat.getNodeName().equals("category") && cat.getNodeType() == Node.ELEMENT_NODE) {
                // text auslesen
                NodeList c1 = cat.getChildNodes();
                for(int j = 0; j < c1.getLength(); j++) {
                    Node ctext = c1.item(j);
                    if(ctext.getNodeName().equals("text") && ctext.getNodeType() == Node.ELEMENT_NODE) {
                        // Kategoriepfad auslesen
                        NodeList c2 = ctext.getChildNodes();
                        for(int k = 0; k < c2.getLength(); k++) {
                            if(c2.item(k).getNodeType() == Node.TEXT_NODE) {
                                addCategoryPath(c2.item(k).getNodeValue());
                            } else if(c2.item(k).getNodeType() == Node.CDATA_SECTION_NODE) {
                                addCategoryPath(c2.item(k).getNodeValue());
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Fügt einen Kategoriepfad einzeln hinzu!
     * @param categorypath
     */
    public ExportCategoryV1 addCategoryPath(String categorypath) {
        // Example: "Top/Physik/Mechanik" creates three nested categories; a later
        // "Top/Physik/Optik" reuses Top and Physik, matching names after trim, and adds only Optik
        // under Physik. Names are stored trimmed. A leading "/" yields an empty first segment and
        // thus a child with an empty name. If two children share a name, only the first is
        // matched.
        String[] ac = categorypath.split("/");
        // Starting from the root makes every path absolute; the previous current category plays no
        // part.
        actualCategory = rootCategory;
        try {
            for(int i = 0; i < ac.length; i++) {
                String categoryname = ac[i].trim();
                boolean found = false;
                for (ExportCategoryV1 c : actualCategory.getCategories()) {
                    // Wenn Kategorie schon vorhanden !
                    if (c.getName().trim().equals(categoryname)) {
                        actualCategory = c;
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    ExportCategoryV1 c = new ExportCategoryV1();
                    c.setParent(actualCategory);
                    c.setName(categoryname);
                    actualCategory.getCategories().add(c);
                    actualCategory = c;
                }
            }
        } catch(Exception e) {
            // On an exception a message is printed and null is returned, while actualCategory
            // stays at whatever depth was reached; XMLgetCategory ignores the return value.
            System.out.println("Die Kategorie "+categorypath+" kann nicht hinzugefügt werden!");
            // Kategorie ist falsch!
            return null;
        }
        // The leaf category is returned and is also the new target for the questions that follow.
        return actualCategory;
    }


    /*
        ==========================================================================
                        HILFSFUNKTIONEN EXPORT GEMÄSS MOODLE XML SCHEMA
        ==========================================================================
    */
    /*
        Objekt ExportLettoText
     */
    public static ExportLettoTextV1 parseLettoText(Node n, ImportParams importParams) {
        // Format defaults to "html" and is replaced by a format attribute; the text starts empty
        // so that the string operations below never see null.
        ExportLettoTextV1 result = new ExportLettoTextV1();
        result.setFormat("html");
        result.setText("");
        String text = "";
        NamedNodeMap attr = n.getAttributes();
        for(int j = 0; j < attr.getLength(); j++) {
            Node sn = attr.item(j);
            if(sn.getNodeType() == Node.ATTRIBUTE_NODE && sn.getNodeName().equals("format")) {
                result.setFormat(sn.getNodeValue());
            }
        }
        NodeList c = n.getChildNodes();
        for(int i = 0; i < c.getLength(); i++) {
            // NodeImportText is fed the accumulated text and each child in turn, building the raw
            // text over all children in document order.
            text = XmlImport.NodeImportText(text, c.item(i));
        }

        Vector<String> srcFiles = new Vector<>();
        for(MatchResult r : RegExp.findMatches("\\<img[^\\>]+src\\=\"\\@\\@PLUGINFILE\\@\\@\\/([^\"]+)\"[^\\>]*\\>",text)) {
            srcFiles.add(r.group(1));
        }

        // Files come from file element children; a null from parseMoodleFile, when no image
        // service or no content is available, is skipped, so indexes refer only to the files
        // actually kept.
        List<ExportLettoFileV1> files = result.getFiles();
        for(int i = 0; i < c.getLength(); i++) {
            Node sn = c.item(i);
            String nodename = sn.getNodeName();
            if(nodename != null && sn.getNodeType() == Node.ELEMENT_NODE) {
                if(sn.getNodeName().equals("file")) {
                    ExportLettoFileV1 file = parseMoodleFile(sn, importParams);
                    if(file != null)
                        files.add(file);
                }
            }
        }

        // Bildreferenz - MOODLE
        int pos = 0;
        String s = "";
        // Replaces each Moodle file reference with "[IMGi]", where i is the index of the matching
        // file. For example <img src="@@PLUGINFILE@@/a.png" width="200"> with a.png at index 0
        // becomes "[IMG0]", and setImgTag sets a tag width of 20 from the whole tag. With several
        // files of the same name the last index is used and each of them gets the attributes. If
        // no file matches, a message is printed and the tag is left out of the text.
        for(MatchResult r : RegExp.findMatches("\\<img[^\\>]+src\\=\"\\@\\@PLUGINFILE\\@\\@\\/([^\"]+)\"[^\\>]*\\>",text)) {
            s += text.substring(pos, r.start());
            String imgtag = r.group(0);
            String fn = r.group(1);
            fn = HTMLtool.URLtoString(fn);
            int i = -1;
            int inr = -1;
            for(ExportLettoFileV1 f : files) {
                i++;
                if(fn.equals(f.getFilename())) {
                    inr = i;
                    setImgTag(f, imgtag);
                }
            }
            if(inr == -1) {
                System.out.println("Bild "+fn+" kann nicht geladen werden!");
            } else {
                s += "[IMG" + inr + "]";
            }
            pos = r.end();
        }
        // Appends the text after the last match; without matches the text is unchanged.
        s += text.substring(pos);
        text = s;

        // Bildreferenz - BILD
        s = "";
        pos = 0;
        // Inline data-URI images become new files. For example <img
        // src="data:image/png;base64,..." alt="x"> with two files already present becomes file
        // "B2.png" with extension "png" and marker "[IMG2]". files.size() is read before the add,
        // so the marker equals the new file's index. Group 3 is the rest of the tag after src,
        // passed to setImgTag.
        for(MatchResult r : RegExp.findMatches("\\<img[^\\>]+src\\=\"data\\:image\\/([^\\;]+)\\;base64,([^\"]+)\"([^\\>]*)>",text)) {
            String extension = r.group(1);
            String base64 = r.group(2);
            String tags = r.group(3);
            String filename = "B"+files.size()+"."+extension;
            s += text.substring(pos, r.start());
            s += "[IMG"+files.size()+"]";

            ExportLettoFileV1 lettoFile = new ExportLettoFileV1();
            lettoFile.setFilename(filename);
            FileTransferDto fileDto = new FileTransferDto();
            fileDto.setBase64Content(base64);
            lettoFile.setFile(fileDto);

            setImgTag(lettoFile, tags);

            lettoFile.setExtension(extension);
            lettoFile.setFilename(filename);
            files.add(lettoFile);

            pos = r.end();
        }
        s += text.substring(pos);
        text = s;

        // The final text is parsed by HTMLmain in XML mode, cloned and rendered with HTMLMODE.GUI;
        // that rendering, not the raw text, is stored in the result.
        HTMLmain htmlMain = new HTMLmain(text, HTMLParser.HTMLPARSEMODE.XML);
        HTMLmain htmlnode = htmlMain.clone();
        text = htmlnode.toString(HTMLMODE.GUI,null,null,-1);

        result.setText(text);
        return result;
    }

    public static void setImgTag(ExportLettoFileV1 lettoFile, String tags) {
        Matcher m;
        // width="200" gives 20 through integer division by 10. width="50%" gives 50: the first
        // pattern does not match it because the digits must be directly followed by a quote. alt,
        // title and style take the first occurrence; missing attributes leave those fields
        // untouched.
        m = Pattern.compile("width\\=\"(\\d+)\"").matcher(tags);
        if(m.find()) {
            lettoFile.setTagWidth(Integer.parseInt(m.toMatchResult().group(1)) / 10);
        }
        m = Pattern.compile("width\\=\"(\\d+)\\%\"").matcher(tags);
        if(m.find()) {
            lettoFile.setTagWidth(Integer.parseInt(m.toMatchResult().group(1)));
        }
        m = Pattern.compile("alt\\=\"([^\"]+)\"").matcher(tags);
        if(m.find()) {
            lettoFile.setTagAlt(m.toMatchResult().group(1));
        }
        m = Pattern.compile("title\\=\"([^\"]+)\"").matcher(tags);
        if(m.find()) {
            lettoFile.setTagTitle(m.toMatchResult().group(1));
        }
        m = Pattern.compile("style\\=\"([^\"]+)\"").matcher(tags);
        if(m.find()) {
            lettoFile.setTagStyle(m.toMatchResult().group(1));
        }
    }
    /*
        Dateien herausfiltern
     */
    public static ExportLettoFileV1 parseMoodleFile(Node n, ImportParams importParams) {
        // Attributes fill names and tag sizes, and the text content becomes the base64 payload;
        // null is returned when the image service is unavailable or there is no text content.
        ExportLettoFileV1 result = new ExportLettoFileV1();
        boolean encodingBase64 = true;

        NamedNodeMap attr_list = n.getAttributes();
        for(int i = 0; i < attr_list.getLength(); i++) {
            if(attr_list.item(i).getNodeType() ==  Node.ATTRIBUTE_NODE) {
                String name = attr_list.item(i).getNodeName();
                // Values are trimmed so that unit suffixes and numbers parse without surrounding
                // spaces.
                String value = attr_list.item(i).getNodeValue().trim();
                switch(name) {
                    case "name" :
                    case "filename" :
                        // name and filename are treated alike; if both are present, the attribute
                        // processed later wins.
                        result.replaceFilenameAndExtension(value);
                        break;
                    case "id" :
                        try {
                            // A non-numeric id is ignored and the id stays unset.
                            result.setId(Long.parseLong(value));
                        } catch(Exception e) {}
                        break;
                    case "width" :
                        try {
                            // Examples: "300px" gives 300 in Pixel and "50%" gives 50 in Prozent.
                            // The cast truncates, so "12.7px" gives 12. Unparsable values are
                            // silently ignored.
                            if(value.endsWith("px")) {
                                result.setTagWidth((int)Double.parseDouble(value.substring(0, value.length()-2).trim()));
                                result.setBreite(Breite.Pixel.toString());
                            } else if(value.endsWith("%")) {
                                result.setTagWidth((int)Double.parseDouble(value.substring(0, value.length()-1).trim()));
                                result.setBreite(Breite.Prozent.toString());
                            } else {
                                result.setTagWidth((int)Double.parseDouble(value));
                                // Werte über 105 werden als Pixel interpretiert
                                if(result.getTagWidth() > 105) {
                                    result.setBreite(Breite.Pixel.toString());
                                } else {
                                    result.setBreite(Breite.Prozent.toString());
                                }
                            }
                        } catch(Exception e) {}
                        break;
                    case "height" :
                        try {
                            // Height accepts the same suffixes as width but records no unit type.
                            if(value.endsWith("px")) {
                                result.setTagHeight((int)Double.parseDouble(value.substring(0, value.length()-2).trim()));
                            } else if(value.endsWith("%")) {
                                result.setTagHeight((int)Double.parseDouble(value.substring(0, value.length()-1).trim()));
                            } else {
                                result.setTagHeight((int)Double.parseDouble(value));
                            }
                        } catch(Exception e) {}
                        break;
                    case "title" :
                        result.setTagTitle(value);
                        break;
                    case "alt" :
                        result.setTagAlt(value);
                        break;
                    case "style" :
                        result.setTagStyle(value);
                        break;
                    case "path" :
                        break;
                    case "encoding" :
                        if(!value.equalsIgnoreCase("base64")) {
                            encodingBase64 = false;
                        }
                        break;
                }
            }
        }
        /*
            ohne erben von Service einfach Imagesservice holen
         */
        BaseImageService imageService = null;
        try {
            // Any failure while reaching the image service counts as unavailable. The service is
            // used only as a gate: without it, no file is returned at all.
            imageService = importParams.getExportImportService().imageService.images();
        } catch(Exception e) {
            imageService = null;
        }
        if(imageService == null) {
            ExportImportService.LOGGER.error("Imageservice kann nicht geladen werden! Kein Bildimport möglich!");
            return null;
        }

        NodeList c = n.getChildNodes();
        // Each text child is taken as base64 content; with several, the last one wins.
        for(int i = 0; i < c.getLength(); i++) {
            Node sn = c.item(i);
            if(sn.getNodeType() == Node.TEXT_NODE) {
                String base64 = sn.getTextContent();
                FileTransferDto fileDto = new FileTransferDto();
                fileDto.setBase64Content(base64);
                result.setFile(fileDto);
            }
        }

        // A file element without any text child yields null and is skipped by parseLettoText.
        if(result.getFile() == null)
            return null;
        else
            return result;
    }

    /*
     * DATASET_DEFINITIONS für Moodle Calculated Question Type
     */
    public static ExportDatasetDefinitionV1 parseDatasetDefinition(Node n, ImportParams importParams) {
        // Preset values match Moodle's defaults so that elements missing from the XML still leave
        // usable values; Ziffern stays 3, since no element sets it.
        ExportDatasetDefinitionV1 result = new ExportDatasetDefinitionV1();
        // Standardwerte für Moodle
        result.setStatus("shared");
        result.setName("");
        result.setType("calculated");
        result.setDistribution("uniform");
        result.setMinimum("");
        result.setMaximum("");
        result.setDecimals("3");
        result.setItemcount(0);
        result.setItems("");
        // Parameter nur für letto
        result.setZahlenbereich("");
        result.setZiffern(3);

        NodeList c = n.getChildNodes();

        for(int i = 0; i < c.getLength(); i++) {
            Node sn = c.item(i);
            String nodename = sn.getNodeName();
            if(nodename != null && sn.getNodeType() == Node.ELEMENT_NODE) {
                switch(nodename) {
                    case "status":
                        result.setStatus(XmlImport.getTextNode(sn));
                        break;
                    case "name":
                        result.setName(XmlImport.getTextNode(sn));
                        break;
                    case "type":
                        result.setType(XmlImport.getStringNode(sn));
                        break;
                    case "distribution":
                        result.setDistribution(XmlImport.getTextNode(sn));
                        break;
                    case "minimum":
                        result.setMinimum(XmlImport.getTextNode(sn));
                        break;
                    case "maximum":
                        result.setMaximum(XmlImport.getTextNode(sn));
                        break;
                    case "decimals":
                        result.setDecimals(XmlImport.getTextNode(sn));
                        break;
                    case "itemcount":
                        result.setItemcount(XmlImport.getIntNode(sn));
                        break;
                    case "zahlenbereich":
                        result.setZahlenbereich(XmlImport.getStringNode(sn));
                        break;
                    case "dataset_items":
                        NodeList c1 = sn.getChildNodes();
                        for(int j = 0; j < c1.getLength(); j++) {
                            Node dataset = c1.item(j);
                            if(dataset.getNodeName().equals("dataset_item") && dataset.getNodeType() == Node.ELEMENT_NODE) {
                                NodeList c2 = dataset.getChildNodes();
                                for(int k = 0; k < c2.getLength(); k++) {
                                    Node dsn = c2.item(k);
                                    String dsnNodeName = dsn.getNodeName();
                                    if(dsnNodeName != null && dsnNodeName.equals("value") && dsn.getNodeType() == Node.ELEMENT_NODE) {
                                        String value = XmlImport.getStringNode(dsn);
                                        if(value != null) {
                                            // Item values are joined with ";": values 1.5, 2.7 and
                                            // 3.1 give "1.5;2.7;3.1". Null values are skipped and
                                            // create no empty entry.
                                            String items = result.getItems();
                                            if(items == null)
                                                items = "";
                                            if(items.length() > 0)
                                                items += ";"+value;
                                            else
                                                items = value;
                                            result.setItems(items);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
            }
        }
        // Without a zahlenbereich element the range is built from minimum and maximum: "1" and
        // "10" give "1-10"; if neither is given, the result is "-".
        if(result.getZahlenbereich() == null || result.getZahlenbereich().trim().length() == 0) {
            result.setZahlenbereich(result.getMinimum()+"-"+result.getMaximum());
        }
        return result;
    }


    /*
        Antwort auslesen
     */
    public static ExportAnswerV1 parseAnswer(Node n, ImportParams importParams) {
        ExportAnswerV1 result = new ExportAnswerV1();
        // Without tolerance elements the answer gets tolerance 0 of the relative type, which is
        // stored as "0.0%".
        double tol = 0;
        int toltype = TOL_REL;
        NamedNodeMap attr = n.getAttributes();
        for(int j = 0; j < attr.getLength(); j++) {
            Node sn = attr.item(j);
            String nodename = sn.getNodeName();
            if(nodename != null && sn.getNodeType() == Node.ATTRIBUTE_NODE) {
                switch(nodename) {
                    case "format":
                        result.setFormat(sn.getNodeValue());
                        break;
                    case "fraction":
                        try {
                            // An unparsable fraction attribute is ignored, so the answer keeps its
                            // default fraction.
                            result.setFraction(Double.parseDouble(sn.getNodeValue()));
                        } catch(Exception e) {}
                        break;
                }
            }
        }
        NodeList c = n.getChildNodes();
        for(int i = 0; i < c.getLength(); i++) {
            Node sn = c.item(i);
            String nodename = sn.getNodeName();
            if(nodename != null && sn.getNodeType() == Node.ELEMENT_NODE) {
                switch(nodename) {
                    case "text":
                        String text = XmlImport.getCDataStringNode(sn);
                        // alle <br /> und <p> und </p> entfernen
                        text = text.replaceAll("\\<\\/*p[^\\>]*\\>", "");
                        text = text.replaceAll("\\<\\/*br[^\\>]*\\>", "");
                        text = text.replaceAll("[\\{\\}]", "");
                        result.setText(text);
                        break;
                    case "answer":
                        result.setAnswer(XmlImport.getTextNode(sn));
                        break;
                    case "feedback":
                        // Only the text of the parsed feedback is kept; the file list that
                        // parseLettoText built for it is not stored.
                        ExportLettoTextV1 textV1 = parseLettoText(sn, importParams);
                        result.setFeedback(textV1.getText());
                        break;
                    case "tolerance":
                        tol = XmlImport.getDoubleNode(sn);
                        break;
                    case "tolerancetype":
                        toltype = XmlImport.getIntNode(sn);
                        break;
                    case "correctanswerformat":
                        result.setCorrectAnswerFormat(XmlImport.getIntNode(sn));
                        break;
                    case "correctanswerlength":
                        result.setCorrectAnswerLength(XmlImport.getIntNode(sn));
                        break;
                    case "maxima":
                        result.setMaxima(XmlImport.getCDataStringNode(sn));
                        break;
                }
            }
        }
        // The tolerance is composed after the loop, so the order of tolerance and tolerancetype
        // elements does not matter. Examples: relative 0.5 gives "50.0%", nominal 1 gives "1.0",
        // geometric 1.1 gives "1.1g", and any other type code gives an empty string.
        String tolerance = "";
        switch(toltype) {
            case TOL_REL:
                tolerance = tol * 100 + "%";
                break;
            case TOL_NOM:
                tolerance = ""+tol;
                break;
            case TOL_GEO:
                tolerance = tol + "g";
                break;
        }
        result.setTolerance(tolerance);
        return result;
    }

    /*
        Subfrage auslesen
     */
    public static ExportSubQuestionV1 parseSubQuestion(Node n, ImportParams importParams) {
        // A name attribute and grade, mode, maxima, shuffleanswers, schwierigkeit and answer
        // elements fill one sub-question; mode, shuffle and difficulty are read as integer codes
        // and stored as enum strings.
        ExportSubQuestionV1 result = new ExportSubQuestionV1();
        NamedNodeMap attr = n.getAttributes();
        for(int j = 0; j < attr.getLength(); j++) {
            Node sn = attr.item(j);
            String nodename = sn.getNodeName();
            if(nodename != null && sn.getNodeType() == Node.ATTRIBUTE_NODE) {
                switch(nodename) {
                    case "name":
                        result.setName(sn.getNodeValue());
                        break;
                }
            }
        }
        NodeList c = n.getChildNodes();
        for(int i = 0; i < c.getLength(); i++) {
            Node sn = c.item(i);
            String nodename = sn.getNodeName();
            if(nodename != null && sn.getNodeType() == Node.ELEMENT_NODE) {
                switch(nodename) {
                    case "grade":
                        try {
                            // A grade that cannot be parsed is ignored and the default stays.
                            result.setGrade(Double.parseDouble(XmlImport.getStringNode(sn)));
                        } catch(Exception e) {}
                        break;
                    case "mode":
                        result.setMode(SQMODE.parse(XmlImport.getIntNode(sn)).toString());
                        break;
                    case "maxima":
                        result.setMaxima(XmlImport.getCDataStringNode(sn));
                        break;
                    case "shuffleanswers":
                        result.setShuffleAnswers(AntwortenMischen.getType(XmlImport.getIntNode(sn)).toString());
                        break;
                    case "schwierigkeit":
                        result.setSchwierigkeit(Schwierigkeit.getType(XmlImport.getIntNode(sn)).toString());
                        break;
                    case "answer":
                        // Answers are appended in document order through parseAnswer, which also
                        // resolves their tolerance.
                        result.getAnswers().add(parseAnswer(sn, importParams));
                        break;
                }
            }
        }
        return result;
    }

}
