/*
 * Handles XML whose root element is named letto. It recognizes that root name, strips disallowed
 * control characters before parsing, and copies the root's mode and databaseinfo attributes into
 * the XMLconfig. It then hands the first child element named category, test, question or
 * subquestion to the matching XmlImport parser and returns that result.
 */
package at.letto.exportservice.xml;

import at.letto.export.dto.ImportExportDto;
import at.letto.exportservice.dto.ImportParams;
import at.letto.exportservice.service.threads.XmlImport;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLfileLTO extends XMLfile {

	public static final String LETTO_XML_V1 = "101";

	
	public boolean checkRootElementName(String rootname) {
		// getElementName keeps only the text before the first whitespace, so the comparison with
		// "letto" is exact and case-sensitive.
		rootname = getElementName(rootname);
		if (rootname == null || !rootname.equals("letto"))
			return false;
		return true;
	}

	public void readContentPrepare(Vector<String> inhalt) {
		for (int i=0; i<inhalt.size(); i++) {
			// Removes the C0 control characters that XML 1.0 forbids but keeps tab, line feed and
			// carriage return, so the parser is not stopped by stray bytes.
			inhalt.set(i, inhalt.get(i).replaceAll("[\\x01-\\x08\\x0B\\x0C\\x0E-\\x1F]",""));
		}
	}
	
	@Override
	public ImportExportDto parseXMLnode(Element root, XMLconfig conf, ImportParams imParams) {
		if (root.getNodeName().equals("letto") && root.getNodeType() == Node.ELEMENT_NODE) {
            // Attribute Checken
            NamedNodeMap attr_quiz = root.getAttributes();
            for (int k = 0; k < attr_quiz.getLength(); k++) {
                if (attr_quiz.item(k).getNodeType() == Node.ATTRIBUTE_NODE) {
                    if (attr_quiz.item(k).getNodeName().equals("mode")) {
                        String mode = attr_quiz.item(k).getNodeValue();
                        // The mode attribute is stored under the config key "version".
                        conf.set("version",mode);
                    }
                }
                // Read database info
                if (attr_quiz.item(k).getNodeType() == Node.ATTRIBUTE_NODE) {
                    if (attr_quiz.item(k).getNodeName().equals("databaseinfo")) {
                        conf.set("databaseinfo", attr_quiz.item(k).getNodeValue());
                    }
                }
            }

            // analyse Child Nodes
            NodeList c = root.getChildNodes();
            // Only the first recognized child element decides the result, and later siblings are
            // never visited. Text and comment nodes are skipped by the type check, and if no child
            // matches, null is returned below.
            for (int i = 0; i < c.getLength(); i++) {
                Node node = c.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    switch (node.getNodeName()) {
                        case "category":
                            return (XmlImport.parseCategory(null,node,conf, imParams));
                        // A test element is parsed exactly like a category.
                        case "test":
                            return (XmlImport.parseCategory(null,node,conf, imParams));
                        case "question":
                            return (XmlImport.parseQuestion(null,node, imParams));
                        case "subquestion":
                            return (XmlImport.parseSubQuestion(node, imParams));
                        default:
                    }
                }
            }
		} else {
			// Any root that is not a letto element is rejected.
			throw new RuntimeException("XML kann nicht geparst werden!");
		}

		return null;
	}
	
}
