/*
 * Turns a parsed DOM tree of an .lto export into export DTOs: categories, questions, subquestions,
 * answers, dataset definitions, texts and image files. Small static readers take a node's first
 * text or CDATA child and convert it to a string, number, flag or date. The NodeImport* helpers
 * change a value only when the node matches a tag name, so a caller can feed them every child in a
 * loop. parseCategory recurses down the tree and merges each parsed child into its parent through
 * addCategory and addQuestion, which merge same-named categories and rename clashing questions.
 * Image files are resolved through the image service reached from ImportParams, and the static
 * dateFormat is shared by all callers under a lock.
 */
package at.letto.exportservice.service.threads;

import at.letto.export.dto.FileTransferDto;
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
import at.letto.exportservice.xml.XMLconfig;
import at.letto.service.base.BaseImageService;
import at.letto.tools.JSON;
import at.letto.tools.enums.AntwortenMischen;
import at.letto.tools.enums.Breite;
import at.letto.tools.enums.IconType;
import at.letto.tools.enums.LueckentextMode;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.enums.Schwierigkeit;
import at.letto.tools.html.HTMLtool;

import com.fasterxml.jackson.core.type.TypeReference;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlImport {
	/**
	 * Question and JSON-map parse failures are logged here; parseLettoFile logs through
	 * ExportImportService.LOGGER instead.
	 */
	public final static Logger LOGGER = LoggerFactory.getLogger(XmlImport.class);
	/**
	 * Two-digit day, two-digit month and four-digit year separated by slashes. SimpleDateFormat
	 * keeps parse state internally, so this one shared instance is used only inside a synchronized
	 * block.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * Returns the first direct TEXT_NODE child, unescaped with HTMLtool.XMLToString, or "" if
	 * there is none. CDATA children and nested elements are skipped, and a whitespace-only text
	 * node before a CDATA section is returned as that whitespace.
	 */
	public static String getStringNode(Node n) {
		NodeList c = n.getChildNodes();
		for ( int k = 0 ; k < c.getLength() ; k++ ) {
			if ( c.item(k).getNodeType() == Node.TEXT_NODE ) {
				return HTMLtool.XMLToString(c.item(k).getNodeValue());
			}	
		}
		return "";
	}

	/**
	 * Same as getStringNode but takes the first CDATA_SECTION_NODE child, so plain text content
	 * gives "".
	 */
	public static String getCDataNode(Node n) {
		NodeList c = n.getChildNodes();
		for ( int k = 0 ; k < c.getLength() ; k++ ) {
			if ( c.item(k).getNodeType() == Node.CDATA_SECTION_NODE ) {
				return HTMLtool.XMLToString(c.item(k).getNodeValue());
			}
		}
		return "";
	}

	/**
	 * CDATA content wins; only when it is empty is the plain text child used, so an element with
	 * either form gives its content.
	 */
	public static String getCDataStringNode(Node n) {
		String in = getCDataNode(n);
		if ( in == null || in.length()==0 ) in = getStringNode(n);
		return in;
	}
	
	/**
	 * Searches n's children for an element named "text" and returns its CDATA or, failing that,
	 * its plain text. The first such child is used, and "" is returned when none exists.
	 */
	public static String getTextNode(Node n) {
		NodeList c = n.getChildNodes();
		for ( int k = 0 ; k < c.getLength() ; k++ ) {
			Node sn = c.item(k);
        	String nodename = sn.getNodeName();
			if ( nodename!=null && nodename.equals("text") && (sn.getNodeType() == Node.ELEMENT_NODE) ) {
				String in = getCDataNode(sn);
				if ( in == null || in.length()==0 ) in = getStringNode(sn);
				return in;
			}
		}
		return "";
	}

	/**
	 * Only the exact strings "true" and "1" give 1; the match is case-sensitive and untrimmed, so
	 * "TRUE" or " 1" give 0.
	 */
	public static int getBooleanNodeInt(Node n) {
		if ( getStringNode(n).equals("true") ) return 1;
		if ( getStringNode(n).equals("1") ) return 1;
		return 0;
	}
	/**
	 * Same rule as getBooleanNodeInt, returning a boolean.
	 */
	public static boolean getBooleanNode(Node n) {
		if ( getStringNode(n).equals("true") ) return true;
		if ( getStringNode(n).equals("1") ) return true;
		return false;
	}

	/**
	 * Only the first text child is parsed. A value not matching dateFormat, or an element with no
	 * text, gives null.
	 */
	public static Date getDateNode(Node n) {
		NodeList c = n.getChildNodes();
		for ( int k = 0 ; k < c.getLength() ; k++ ) {
			if ( c.item(k).getNodeType() == Node.TEXT_NODE ) {
				String dat = HTMLtool.XMLToString(c.item(k).getNodeValue());
				try {
					// The lock serialises access to the shared static formatter across threads.
					synchronized (dateFormat) { return dateFormat.parse(dat); }
				} catch (ParseException e) {
					return null;
				}
			}	
		}
		return null;
	}
	
	/**
	 * Integer.parseInt does not trim, so "12 " or an empty element fails. The failure is printed
	 * to stdout and 0 is returned, which cannot be told apart from a real 0.
	 */
	public static int getIntNode(Node n) {
		int ret=0;
		String s="";
		try {
			s=getStringNode(n);
			ret=Integer.parseInt(getStringNode(n));
		} catch(NumberFormatException e) {
			System.out.println("Integer Importfehler:"+s+" E:"+e);
		}
		return ret;
	}

	/**
	 * The result is boxed from a primitive, so it is never null; bad input gives 0 as in
	 * getIntNode.
	 */
	public static Long getLongNode(Node n) {
		long ret=0;
		String s="";
		try {
			s=getStringNode(n);
			ret=Long.parseLong(getStringNode(n));
		} catch(NumberFormatException e) {
			System.out.println("Long Importfehler:"+s+" E:"+e);
		}
		return ret;
	}
	
	/**
	 * Double.parseDouble ignores leading and trailing whitespace, so " 2.5 " gives 2.5, unlike the
	 * int and long readers. Other bad input prints a message and gives 0.
	 */
	public static double getDoubleNode(Node n) {
		double ret=0;
		String s="";
		try {
			s=getStringNode(n);
			ret=Double.parseDouble(s);
		} catch(NumberFormatException e) {
			System.out.println("Double Importfehler:"+s+" E:"+e);
		}
		return ret;
	}
	
	/**
	 * The NodeImport* helpers share one contract: the current value goes in and comes back
	 * unchanged unless n is an element named tagName. This one returns the CDATA or text of n's
	 * first "text" child element. If n matches but has no such child, the old value is returned.
	 */
	public static String NodeImportTagText(String inhalt,Node n, String tagName) {
		if ( n.getNodeName().equals(tagName) && (n.getNodeType() == Node.ELEMENT_NODE) ) {
        	NodeList c1 = n.getChildNodes();
        	for ( int j=0; j<c1.getLength(); j++) {
        		if ( (c1.item(j).getNodeName().equals("text"))&&(c1.item(j).getNodeType() == Node.ELEMENT_NODE) ) {
        			String in = getCDataNode(c1.item(j));
        			if ( in.length()==0 ) in = getStringNode(c1.item(j));
        			return in;
        		}
        	}
        }
		return inhalt;
	}

	/**
	 * Returns getDoubleNode(n) when n is a tagName element, otherwise the value passed in.
	 */
	public static double NodeImportDouble(double inhalt,Node n, String tagName) {
		if ( n.getNodeName().equals(tagName) && (n.getNodeType() == Node.ELEMENT_NODE) ) {
			return getDoubleNode(n);
		}
		return inhalt;
	}

	/**
	 * Integer variant; a matching but unparseable element yields 0, not the old value.
	 */
	public static int NodeImportInt(int inhalt,Node n, String tagName) {
		if ( n.getNodeName().equals(tagName) && (n.getNodeType() == Node.ELEMENT_NODE) ) {
			return getIntNode(n);
		}
		return inhalt;
	}

	/**
	 * Long variant with the same fallback to 0 on bad input.
	 */
	public static long NodeImportLong(long inhalt,Node n, String tagName) {
		if ( n.getNodeName().equals(tagName) && (n.getNodeType() == Node.ELEMENT_NODE) ) {
			return getLongNode(n);
		}
		return inhalt;
	}

	/**
	 * Returns the flag as 0 or 1 for a matching element, following getBooleanNodeInt's "true"/"1"
	 * rule.
	 */
	public static int NodeImportBoolean(int inhalt,Node n, String tagName) {
		if ( (n.getNodeName().equals(tagName)) && (n.getNodeType() == Node.ELEMENT_NODE) ) {
			return getBooleanNodeInt(n);
		}
		return inhalt;
	}
	
	/**
	 * Boolean overload of the same lookup, chosen by the type of the value passed in.
	 */
	public static boolean NodeImportBoolean(boolean inhalt,Node n, String tagName) {
		if ( (n.getNodeName().equals(tagName)) && (n.getNodeType() == Node.ELEMENT_NODE) ) {
			return getBooleanNode(n);
		}
		return inhalt;
	}
	
	/**
	 * Reads only plain text, so a tagName element holding CDATA yields "".
	 */
	public static String NodeImportString(String inhalt,Node n, String tagName) {
		if ( (n.getNodeName().equals(tagName)) && (n.getNodeType() == Node.ELEMENT_NODE) ) {
			return getStringNode(n);
		}
		return inhalt;
	}
	
	/**
	 * Tag name is fixed to "text"; CDATA is preferred, then plain text.
	 */
	public static String NodeImportText(String inhalt,Node n) {
		if ( (n.getNodeName().equals("text")) && (n.getNodeType() == Node.ELEMENT_NODE) ) {
			inhalt = getCDataNode(n);
			if ( inhalt.length()==0 ) inhalt = getStringNode(n);
			
		}
		return inhalt;
	}
	
	/**
	 * Used for category names: CDATA first, plain text as fallback, unescaped through HTMLtool.
	 */
	public static String NodeImportCData(String inhalt,Node n, String tagName) {
		if ( (n.getNodeName().equals(tagName)) && (n.getNodeType() == Node.ELEMENT_NODE) ) {
			inhalt = getCDataNode(n);
			if ( inhalt.length()==0 ) inhalt = getStringNode(n);
		}
		return inhalt;
	}
	
	/**
	 * Unlike NodeImportCData, this returns the raw node value without HTMLtool.XMLToString
	 * unescaping. All CDATA children are scanned before any text child, so a CDATA section wins
	 * even if a text node comes first.
	 */
	public static String LettoImportCData(String inhalt,Node n, String tagName) {
		if ( (n.getNodeName().equals(tagName)) && (n.getNodeType() == Node.ELEMENT_NODE) ) {
			NodeList c = n.getChildNodes();
			for ( int k = 0 ; k < c.getLength() ; k++ ) {
				if ( c.item(k).getNodeType() == Node.CDATA_SECTION_NODE ) {
					return c.item(k).getNodeValue();
				}
			}
			for ( int k = 0 ; k < c.getLength() ; k++ ) {
				if ( c.item(k).getNodeType() == Node.TEXT_NODE ) {
					return c.item(k).getNodeValue();
				}
			}
		}
		return inhalt;
	}

	/**
	 * Matches attribute nodes, not elements, so it must be given items from getAttributes(), not
	 * child nodes.
	 */
	public static String NodeImportAttribut(String inhalt,Node n, String attrName) {
		if ( (n.getNodeType() == Node.ATTRIBUTE_NODE) && (n.getNodeName().equals(attrName)) ) {
			return n.getNodeValue();
		}
		return inhalt;
	}

    /**
     * Names are compared after trimming, so "Ohm " and "Ohm" count as the same question.
     */
    public static boolean existQuestion(ExportCategoryV1 category, String name) {
		for ( ExportQuestionV1 q : category.getQuestions() ) {
			if (q.getName().trim().equals(name.trim()) ) return true;
		}
    	return false;
    }
	
	/**
	 * fügt in parent die übergebene Question ein
	 * @param parent Kategorie in welche die Question eingebettet werden soll
	 * @param question zu importierende Question
	 * @return die eingefügte oder eine bereits vorhandene gleiche Question
	 */
	public static ExportQuestionV1 addQuestion(ExportCategoryV1 parent, ExportQuestionV1 question) {
		// prüfen ob es schon diese Frage gibt
		for ( ExportQuestionV1 q : parent.getQuestions() ) {
			// Two questions count as identical when their toString output is equal. The already
			// present object is returned and the incoming one is not attached.
			if ( q.toString().equals(question.toString()) ) return q;
		}
		// solange es schon eine Frage diesen Namens gibt, wird der Name hochgezählt
		while ( existQuestion(parent,question.getName()) ) {
	    	// Renaming example: "Ohm" becomes "Ohm-1". If that is taken it becomes "Ohm-2", and
	    	// "Test-9" becomes "Test-10". The loop repeats until existQuestion finds no
	    	// trimmed-name clash.
	    	Pattern p = Pattern.compile("^(.*\\-)(\\d+)$");
	    	Matcher m = p.matcher(question.getName());
	    	if ( m.find() ) {
	        	MatchResult result = m.toMatchResult();
            	int n = Integer.parseInt(result.group(2));
            	question.setName(result.group(1)+(n+1));
	    	} else {
            	question.setName(question.getName()+"-1");
	    	}
		}
        // The imported id is cleared, and the back-reference is set to the real parent, which
        // differs from the category given at parse time when addCategory merged into an existing
        // sibling.
        question.setId(0);
        question.setCategory(parent);
        parent.getQuestions().add(question);
		return question;
	}
	
	/**
	 * Categories merge on exact, untrimmed name equality. On a match, subcategories are merged
	 * recursively and questions go through addQuestion's dedup and rename. The existing category
	 * is returned and the incoming object is discarded.
	 */
	public static ExportCategoryV1 addCategory(ExportCategoryV1 parent, ExportCategoryV1 category) {
		for ( ExportCategoryV1 c : parent.getCategories() ) {
			if ( c.getName().equals(category.getName()) ) {
				// wenn es eine Kategorie mit gleichem Kategoriennamen gibt
				// dann werden dessen Unterkategorien hinzugefügt
                for ( ExportCategoryV1 sc : category.getCategories() ) addCategory(c,sc);
				// !!!Bei den gleichnamigen Fragen wird nur imortiert wenn es keine exakt 
				// gleiche Frage bei diesem Kategorienamen gibt
                for ( ExportQuestionV1 sq : category.getQuestions() ) addQuestion(c,sq);
                // Callers must use the returned category, not the one passed in, since after a
                // merge only the existing one stays in the tree.
                return c;
			}
		}
		// wenn es diese Kategorie noch nicht gibt kann sie bedenkenlos hinzugefügt werden
		parent.getCategories().add(category);
		// Re-parents the category in case it was parsed against a different parent object.
		category.setParent(parent);
		return category;
	}

    /**
     * Builds a category for node n whose children are parsed with the new category as parent. The
     * result is not attached to parent here; the caller does that, usually through addCategory.
     */
    public static ExportCategoryV1 parseCategory(ExportCategoryV1 parent, Node n, XMLconfig conf, ImportParams importParams) {
    	ExportCategoryV1 result = new ExportCategoryV1();
		result.setParent(parent);
		NodeList c = n.getChildNodes();
		for ( int i=0; i < c.getLength() ; i++ ) {
        	Node node = c.item(i);
            if ( node.getNodeType() == Node.ELEMENT_NODE ) {
                switch ( node.getNodeName() ) {
                	case "category" -> { 
                		// The subcategory is complete before addCategory compares its name, so
                		// merging by name works regardless of where its own name element sits.
                		ExportCategoryV1 category = parseCategory(result,node,conf,importParams);                		
                		addCategory(result,category);
                	}
                	case "question" -> {
                		try {
		                    // A failing question, including an Error, is logged and skipped, so
		                    // one bad question does not abort the rest of the category.
		                    ExportQuestionV1 question = parseQuestion(result,node,importParams);
                			addQuestion(result,question);
		                } catch(Error er) {
		                    LOGGER.error("ERROR("+er.getMessage()+") while parsing Question in .lto");
		                } catch(Exception ex) {
		                    LOGGER.error("EXCEPTION("+ex.getMessage()+") while parsing Question in .lto");
		                }
                	}
                }
            }
			// Runs for every child, text nodes included; only a "name" element changes the value,
			// and a later one overrides an earlier one.
			result.setName(NodeImportCData(result.getName(),  node, "name"));
		}
		return result;
    }

    /**
     * Each recognised child element sets one field and unknown tags are ignored. For scalars a
     * repeated tag overwrites the earlier value. "text", "subquestion" and "dataset" elements are
     * appended in document order.
     */
    public static ExportQuestionV1 parseQuestion(ExportCategoryV1 parent, Node n, ImportParams importParams) {
    	ExportQuestionV1 result = new ExportQuestionV1();
		result.setCategory(parent);
		NodeList c = n.getChildNodes();
		// Gives "single" a default before the loop, so it holds when the XML has no single
		// element.
		if (result.getSingle()==null) result.setSingle(LueckentextMode.Texteingabe.toString());
		for ( int i=0; i < c.getLength() ; i++ ) {
        	Node sn = c.item(i);
        	String nodename = sn.getNodeName();
    		if ( nodename == null ) continue;
            if ( sn.getNodeType() == Node.ELEMENT_NODE ) {
        		switch ( nodename ) {
        			case "id"							-> { result.setId ( getIntNode(sn)); }
        			case "idUser"						-> { result.setIdUser ( getLongNode(sn)); }
        			case "questionType"				-> { 
        					String questionType = getStringNode(sn); 
        					if ( questionType != null ) {
        						// A digits-only value is treated as a numeric code and mapped
        						// through QuestionType.getType to its enum name; any other value
        						// is stored verbatim.
        						if ( questionType.matches("^\\d+$") ) {
              						result.setQuestionType(QuestionType.getType(getIntNode(sn)).toString());        							
        						} else {
              						result.setQuestionType(questionType);
        						}
        					}
        			}
        			case "single"						-> {
        					String single = getStringNode(sn); 
        					if ( single != null ) {
        						if ( single.matches("^\\d+$") ) {
        							// Same numeric-code-or-name rule as questionType, mapped
        							// through LueckentextMode.
        							result.setSingle(LueckentextMode.getType(getIntNode(sn)).toString());
        						} else {
        							result.setSingle(single);
        						}        							
        					}
        			}
        			case "shuffleAnswers"				-> {
        					String sA = getStringNode(sn); 
        					if ( sA != null ) {
        						if ( sA.matches("^\\d+$") ) {
              						// Same rule again, mapped through AntwortenMischen.
              						result.setShuffleAnswers(AntwortenMischen.getType(getIntNode(sn)).toString());
        						} else {
              						result.setShuffleAnswers(sA);
        						}
        					}
        			}
        			// Read from CDATA only, so a name written as plain text becomes "".
        			case "name"							-> { result.setName ( getCDataNode(sn)); }
        			case "punkte"						-> { result.setPunkte(  getDoubleNode(sn)); }
        			// Penalty accepts either CDATA or plain text.
        			case "penalty"						-> { result.setAbzug  ( getCDataStringNode(sn)); }
        			case "hidden"						-> { result.setHidden ( getIntNode(sn)); }
        			case "tag"							-> { result.setTag    ( getCDataNode(sn)); }
        			case "noAutoCorrect"				-> { result.setNoAutoCorrect   ( getIntNode(sn)); }
        			case "usecase"						-> { result.setUsecase   ( getIntNode(sn)); }
        			case "synchronize"					-> { result.setSynchronize   ( getIntNode(sn)); }
        			case "answerNumbering"				-> { result.setAnswerNumbering ( getCDataNode(sn)); }
        			case "unitGradingType"				-> { result.setUnitGradingType ( getIntNode(sn)); }
        			case "unitPenalty"					-> { result.setUnitPenalty     ( getDoubleNode(sn)); }
        			case "showUnits"					-> { result.setShowUnits       ( getIntNode(sn)); }
        			case "unitsLeft"					-> { result.setUnitsLeft       ( getIntNode(sn)); }
        			case "maxima"						-> { result.setMaxima           ( getCDataNode(sn)); }
        			case "maximaAngabe"					-> { result.setMaximaAngabe     ( getCDataNode(sn)); }
        			case "responseFormat"				-> { result.setResponseFormat   ( getCDataNode(sn)); }
        			case "responseFieldLines"			-> { result.setResponseFieldLines   ( getIntNode(sn)); }
        			case "attachments" 					-> { result.setAttachments( getIntNode(sn)); }
        			case "md5"							-> { result.setMd5(	getCDataNode(sn)); }
        			case "units"						-> { result.setUnits( getCDataNode(sn)); }
        			case "plugins"						-> { result.setPlugins(	getCDataNode(sn)); }
        			case "sendToParser"					-> { result.setSendToParser( getBooleanNode(sn)); }
        			case "preCalc"						-> { result.setPreCalc( getBooleanNode(sn)); }
        			case "useSymbolicMode"				-> { result.setUseSymbolicMode( getBooleanNode(sn)); }
        			case "info"							-> { result.setQuestionInfo( getCDataNode(sn)); }
        			case "licenceKey"					-> { result.setLicenceKey(	getCDataNode(sn)); }
        			case "streng"						-> { result.setStreng( getBooleanNode(sn)); }
        			case "konstanteMitProzent"			-> { result.setKonstanteMitProzent( getBooleanNode(sn)); }
        			case "addDocumentsPossible"			-> { result.setAddDocumentsPossible( getBooleanNode(sn)); }
        			case "randomDataset"				-> { result.setRandomDataset(    getBooleanNode(sn)); }
        			// An unparseable date sets the field to null.
        			case "creationDate" 				-> { result.setCreationDate( getDateNode(sn)); }
        			case "lastChange" 					-> { result.setLastChange( getDateNode(sn)); }
        			case "security" 					-> { result.setSecurity( getCDataNode(sn)); }
        			case "copyright" 					-> { result.setCopyright( getCDataNode(sn)); }
        			case "onRamp" 						-> { result.setOnRamp( getBooleanNode(sn)); }
        			case "questionCommentIcon"			-> {
        					String icon = getStringNode(sn); 
        					if ( icon != null && icon.length()>0 ) {
        						if ( result.getQuestionComment() == null ) {
         							// When the icon element comes first, the comment is created
         							// with an empty message; a later questionCommentMsg fills it
         							// in. The question id stored is the one set when this tag is
         							// reached.
         							result.setQuestionComment(new ExportQuestionCommentV1(0,result.getId(),"",icon));
        						} else {
        							result.getQuestionComment().setIcon(icon);
        						}
        					}
        			}
        			// Malformed JSON is logged and the map keeps its previous value; the same
        			// applies to changeLogMap below.
        			case "jsonMap"						-> { try { result.setJsonMap(JSON.jsonToObj(getCDataNode(sn), new TypeReference<Map<String,String>>() {})); } catch (Exception e) { LOGGER.error("EXCEPTION("+e.getMessage()+") while parsing jsonMap in .lto"); } }
        			case "changeLogMap"					-> { try { result.setChangeLogMap(JSON.jsonToObj(getCDataNode(sn), new TypeReference<Map<String,String>>() {})); } catch (Exception e) { LOGGER.error("EXCEPTION("+e.getMessage()+") while parsing changeLogMap in .lto"); } }
        			case "questionCommentMsg" 			-> { 
        					String msg = getCDataNode(sn); 
        					if ( msg != null ) {
        						if ( result.getQuestionComment() == null ) {
         							// When the message comes first, the icon defaults to
         							// PROCESSING until a later questionCommentIcon element
         							// replaces it.
         							result.setQuestionComment(new ExportQuestionCommentV1(0,result.getId(),msg,IconType.PROCESSING.toString()));
        						} else {
        							result.getQuestionComment().setMessage(msg);
        						}
        					}
        			}
        			case "text"							-> {
        					result.getLettoTexte().add(parseLettoText(sn, importParams));
        			}
        			case "subquestion"					-> {
        					result.getSubQuestions().add(parseSubQuestion(sn, importParams));
        			}
        			case "dataset"						-> {
        					result.getDatasetDefinitions().add(parseDatasetDefinition(sn, importParams));
        			}
        		}
            }
		}
		return result;
    }
    
    /**
     * Reads the "id" and "format" attributes; "art" is recognised but ignored, and an unparseable
     * id is silently left unset.
     */
    public static ExportLettoTextV1 parseLettoText(Node n, ImportParams importParams) {
    	ExportLettoTextV1 result = new ExportLettoTextV1();
		NamedNodeMap attr_list = n.getAttributes();
		for ( int i=0; i<attr_list.getLength(); i++ )
			if ( attr_list.item(i).getNodeType() == Node.ATTRIBUTE_NODE ) {
				String name  = attr_list.item(i).getNodeName();
				String value = attr_list.item(i).getNodeValue();
				switch (name) {
					case "id"						-> {
						try {
							result.setId( Long.parseLong(value));
						} catch (Exception e) {						
						}
					}
					case "art"						-> {}
					case "format"					-> { result.setFormat(   value); }
				}
			}
		NodeList c = n.getChildNodes();
		for ( int i=0; i < c.getLength() ; i++ ) {
        	Node sn = c.item(i);
        	String nodename = sn.getNodeName();
    		if ( nodename == null ) continue;
            if ( sn.getNodeType() == Node.ELEMENT_NODE ) {
        		switch ( nodename ) {
        			// Text content is taken from CDATA only.
        			case "inhalt"						-> { result.setText(getCDataNode(sn)); }
        			case "file"							-> {
        					// File nur übernehmen wenn ein Bild geladen werden konnte
        			        ExportLettoFileV1 file = parseLettoFile(sn, importParams);
        			        // parseLettoFile returns null when no image could be stored or the
        			        // image service is unavailable, so such files are dropped.
        			        if ( file != null ) result.getFiles().add(file);
        			}
        		}
            }
		}
		return result;
    }

    /**
     * Parses one subquestion with the same numeric-code-or-name handling as parseQuestion for
     * difficulty, mode and shuffle setting.
     */
    public static ExportSubQuestionV1 parseSubQuestion(Node n, ImportParams importParams) {
    	ExportSubQuestionV1 result = new ExportSubQuestionV1();
		NodeList c = n.getChildNodes();
		// Subquestion-level unit given to answers without their own. Because it is updated while
		// scanning, only answers after the einheit element receive it.
		String einheit = "";
		for ( int i=0; i < c.getLength() ; i++ ) {
        	Node sn = c.item(i);
        	String nodename = sn.getNodeName();
    		if ( nodename == null ) continue;
            if ( sn.getNodeType() == Node.ELEMENT_NODE ) {
            	switch ( nodename ) {
				case "id"						-> { result.setId( getLongNode(sn)); }
				case "name"						-> { result.setName( getCDataNode(sn)); }
				case "schwierigkeit"			-> {
	  					String schwierigkeit = getStringNode(sn); 
	  					if ( schwierigkeit != null ) {
	  						if ( schwierigkeit.matches("^\\d+$") ) {
          						result.setSchwierigkeit(Schwierigkeit.getType(getIntNode(sn)).toString());
	  						} else {
          						result.setSchwierigkeit(schwierigkeit);
	  						}
	  					}
				}
				case "maxima"					-> { result.setMaxima( getCDataNode(sn)); }
				case "plugininfo"				-> { result.setPluginInfo( getCDataNode(sn)); }
				case "mode"						-> {
	  					String sqmode = getStringNode(sn); 
	  					if ( sqmode != null ) {
	  						if ( sqmode.matches("^\\d+$") ) {
          						// Numeric modes go through SQMODE.parse, named modes are stored as
          						// given.
          						result.setMode(SQMODE.parse(getIntNode(sn)).toString());
        					} else {
          						result.setMode(sqmode);
	  						}
						}
				}
				case "grade"					-> { result.setGrade( getDoubleNode(sn)); }
				case "shuffleAnswers"			-> {
        					String shuffleanswers = getStringNode(sn); 
        					if ( shuffleanswers != null ) {
        						if ( shuffleanswers.matches("^\\d+$") ) {
          							result.setShuffleAnswers(AntwortenMischen.getType(getIntNode(sn)).toString());
        						} else {
          							result.setShuffleAnswers(shuffleanswers);
        						}
        					}
				}
				case "einheit"					-> { einheit = getCDataNode(sn); } 
				case "answer"					-> { 
					ExportAnswerV1 answer = parseAnswer(sn, importParams);
					if ( answer != null ) {
						// An answer's own unit takes precedence; the inherited one fills only an
						// empty unit.
						if ( answer.getEinheit().length()==0 ) answer.setEinheit(einheit);
						result.getAnswers().add(answer); 
					}
				}
           }				
            }
		}
		return result;
    }
    
    /**
     * Flat mapping of child elements onto answer fields. A nested "answer" element is just the
     * answer value, not a further answer object.
     */
    public static ExportAnswerV1 parseAnswer(Node n, ImportParams importParams) {
    	ExportAnswerV1 result = new ExportAnswerV1();
    	NodeList c = n.getChildNodes(); 
		for ( int i=0; i < c.getLength() ; i++ ) {
        	Node sn = c.item(i);
        	String nodename = sn.getNodeName();
    		if ( nodename == null ) continue;
            if ( sn.getNodeType() == Node.ELEMENT_NODE ) {
				switch (nodename) {
					case "id"						-> { result.setId(getIntNode(sn)); }
					case "correctAnswerFormat"		-> { result.setCorrectAnswerFormat( getIntNode(sn)); }
					case "correctAnswerLength"		-> { result.setCorrectAnswerLength( getIntNode(sn)); }
					case "fraction"					-> { result.setFraction( getDoubleNode(sn)); }
					case "format"					-> { result.setFormat( getCDataNode(sn)); }
					case "text"						-> { result.setText( getCDataNode(sn)); }
					case "feedback"					-> { result.setFeedback( getCDataNode(sn)); }
					case "tolerance"				-> { result.setTolerance( getCDataNode(sn)); }
					case "maxima"					-> { result.setMaxima( getCDataNode(sn)); }
					case "answer"					-> { result.setAnswer( getCDataNode(sn)); }
					case "einheit"					-> { result.setEinheit( getCDataNode(sn)); }
				}
            }            
		}
		return result;
    }
    
    /**
     * Most dataset fields are kept as the raw CDATA strings. Only id, itemcount and ziffern are
     * parsed as integers, defaulting to 0 when unparseable.
     */
    public static ExportDatasetDefinitionV1 parseDatasetDefinition(Node n, ImportParams importParams) {
    	ExportDatasetDefinitionV1 result = new ExportDatasetDefinitionV1();
    	NodeList c = n.getChildNodes();
		for ( int i=0; i < c.getLength() ; i++ ) {
        	Node sn = c.item(i);
        	String nodename = sn.getNodeName();
    		if ( nodename == null ) continue;
            if ( sn.getNodeType() == Node.ELEMENT_NODE ) {
	        	switch (nodename) {
	        		case "id" 							-> { result.setId( 			getIntNode(sn) ); }
	    			case "status" 						-> { result.setStatus( 		getCDataNode(sn) ); }
	    			case "name" 						-> { result.setName( 			getCDataNode(sn) ); }
	    			case "type" 						-> { result.setType( 			getCDataNode(sn) ); }
	    			case "distribution" 				-> { result.setDistribution( 	getCDataNode(sn) ); }
	    			case "minimum" 						-> { result.setMinimum( 		getCDataNode(sn) ); }
	    			case "maximum" 						-> { result.setMaximum( 		getCDataNode(sn) ); }
	    			case "decimals" 					-> { result.setDecimals( 	getCDataNode(sn) ); }
	    			case "itemcount" 					-> { result.setItemcount( 	getIntNode(sn) ); }
	    			case "zahlenbereich" 				-> { result.setZahlenbereich( getCDataNode(sn) ); }
	    			case "ziffern" 						-> { result.setZiffern( 		getIntNode(sn) ); }
	    			case "einheit" 						-> { result.setEinheit( 		getCDataNode(sn) ); }
	    			case "items" 						-> { result.setItems( 		getCDataNode(sn) ); }
	        	}
            }
		}
		return result;
    }
    
    /**
     * First reads the tag attributes, then stores the image through the image service from the
     * first child element that yields a file. Returns null when the service cannot be obtained or
     * no child produced a file.
     */
    public static ExportLettoFileV1 parseLettoFile(Node n, ImportParams importParams) {
    	ExportLettoFileV1 result = new ExportLettoFileV1();
    	NamedNodeMap attr_list = n.getAttributes();
		for ( int i=0; i<attr_list.getLength(); i++ )
			if ( attr_list.item(i).getNodeType() == Node.ATTRIBUTE_NODE ) {
				String name = attr_list.item(i).getNodeName();
				// Attribute values are trimmed before any parsing.
				String value=attr_list.item(i).getNodeValue().trim();
				switch ( name ) {
					case "id" 								-> { 
						try {
							result.setId(Long.parseLong(value)); 
						} catch(Exception e) {
							
						}
					}
					case "filename" 						-> { result.setFilename(   value); }
					case "width" 							-> {
						try {
							// Width examples: "120px" gives 120 and Pixel, "50%" gives 50 and
							// Prozent. "12.7px" truncates to 12. An unparseable value leaves width
							// and unit unset.
							if ( value.endsWith("px") ) {
								result.setTagWidth((int)Double.parseDouble(value.substring(0, value.length()-2).trim()));
								result.setBreite (Breite.Pixel.toString());
							} else if ( value.endsWith("%") ) {
								result.setTagWidth((int)Double.parseDouble(value.substring(0, value.length()-1).trim()));
								result.setBreite (Breite.Prozent.toString());
							} else {
								result.setTagWidth((int)Double.parseDouble(value)); 
								// Without a unit the magnitude decides: "80" is taken as 80 and
								// Prozent, "300" as 300 and Pixel, with 105 as the cut-off.
								if ( result.getTagWidth() > 105 ) result.setBreite (Breite.Pixel.toString());
								else                              result.setBreite (Breite.Prozent.toString());
							}
						} catch(Exception e) {
						}
					}
					// Height strips "px" or "%" but keeps no unit, so only the number survives.
					case "height" 							-> {
						try {
							if ( value.endsWith("px") ) {
								result.setTagHeight((int)Double.parseDouble(value.substring(0, value.length()-2).trim()));
							} else if ( value.endsWith("%") ) {
								result.setTagHeight((int)Double.parseDouble(value.substring(0, value.length()-1).trim()));
							} else {
								result.setTagHeight((int)Double.parseDouble(value)); 
							}
						} catch(Exception e) {
						}
					}
					case "title" 							-> { result.setTagTitle(  value); }
					case "alt" 								-> { result.setTagAlt(    value); }
					case "style" 							-> { result.setTagStyle( value); }
				}
			}
		BaseImageService imageService = null;
		try {
			// Any exception while reaching the image service is treated like a missing service;
			// the null check below then discards the whole file.
			imageService = importParams.getExportImportService().imageService.images();
		} catch(Exception e) {}

		if ( imageService == null ) {
			ExportImportService.LOGGER.error("Imageservice kann nicht geladen werden! Kein Bildimport möglich!");
			return null;
		}

		NodeList c = n.getChildNodes(); 
		for ( int i=0; i < c.getLength() ; i++ ) {
        	Node sn = c.item(i);
        	String nodename = sn.getNodeName();
    		if ( nodename == null ) continue;
            if ( sn.getNodeType() == Node.ELEMENT_NODE ) {
		        // Each child element starts with an empty transfer object; only the element that
		        // fills it in ends the loop.
		        FileTransferDto file = new FileTransferDto();
		 		switch (nodename) {
					case "webPath"										-> {
								// Wenn das Bild über eine WebPath definiert wird
								// wird kann es auch dann erkannt werden wenn es schon existiert
								String webPath = getCDataNode(sn);
								if ( ! webPath.isEmpty() ) {
									// The last path segment is the file name, for example
									// "img/a.png" gives "a.png". A path without a slash ends the
									// whole file import with null. An image already stored under
									// that name is reused; otherwise it is downloaded with
									// saveURLImage.
									String[] pathParts=webPath.split("/");
									if ( pathParts.length<2 ) return null;
									String filename = pathParts[pathParts.length-1];
									result.setExtension(imageService.getExtension(filename));
									if ( imageService.existImage(filename) ) {
										file = FileTransferDto.generate(imageService.getLocalFile(filename));
									} else {
										filename = imageService.saveURLImage(webPath);
										if ( filename != null && filename.length()>0 ) {
											file = FileTransferDto.generate(imageService.getLocalFile(filename));
										}
									}
								}
					}
					case "inhalt", "base64"								-> {
								String b64 = getCDataNode(sn); 
								// The extension comes from the filename attribute, which is
								// already read because attributes are processed before children.
								String extension = imageService.getExtension(result.getFilename()); 
								result.setExtension(extension);
								if ( b64 != null && b64.length()>0 ) {
									String fname = imageService.saveBase64Image(b64, extension);
									if ( fname != null && fname.length()>0 ) {
										file = FileTransferDto.generate(imageService.getLocalFile(fname));
									}
								}					
					}
				}
		 		// The first child that produced a file wins. Its URL is resolved and, when the
		 		// import asks for base64, the content is loaded too, and the method returns at
		 		// once, ignoring later children.
		 		if ( file.getFile()  != null ) {
		 			String filename = file.getFile().getName();
		 			file.setUrl(imageService.getAbsURL(filename));
		 			if ( importParams.isBase64() ) {
		 				file.setBase64Content(imageService.loadImageBase64(filename));
		 			}
		 			result.setFile(file);
		 			return result;
		 		}
            }
		}
		// setFile is only called just before the return above, so reaching this point means no
		// child produced a file and null is returned.
		if ( result.getFile() == null ) return null;
		return result;
    }
}
