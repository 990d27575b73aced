/*
 * Parses an XML file into a DOM with external entities and external DTD loading turned off, and
 * returns a Klasse whose name is the tag name of the document's root element. Read and parse
 * failures are rethrown as RuntimeExceptions with German messages. getStringNode is a separate
 * helper that pulls the text content out of a single node.
 */
package at.letto.exportservice.xml;

import at.letto.tools.html.HTMLtool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLanalyze {
	
	public static class Klasse {
		
		public String name;
		
		public Vector<Eigenschaft> eigenschaften;

		public Klasse(){

        }
	}
	
	public static class Eigenschaft {
		public Eigenschaft(String name, String typ, boolean attribute) {
			super();
			this.name = name;
			this.typ = typ;
			this.attribute = attribute;
			// The values list starts empty rather than null, so callers can add to it straight
			// away.
			values = new Vector<>();
		}
		public String name;
		public String typ;
		public boolean attribute;
		public Vector<String> values;
	}
	
	
	/**
	 * Fails fast on a missing, unreadable or directory path; parse and read errors become
	 * RuntimeExceptions.
	 */
	public static  Klasse analyzeXMLfile(File file) {
		// The check runs before any reader is opened, so a missing path, a directory or an
		// unreadable file fails with one shared message and never reaches FileReader.
		if(!file.exists() || !file.canRead() || file.isDirectory())
			throw new RuntimeException("Datei kann nicht gelesen werden!");
		Element root=null;
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			try {
				DOMParser parser = new DOMParser( );

				// Whitespace text nodes that the parser classes as ignorable are left out of the
				// DOM.
				parser.setFeature("http://apache.org/xml/features/dom/include-ignorable-whitespace", false);
				// do not resolve external entities or DTDs
				parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				// The reader stays open until parsing finishes, because the try-with-resources
				// block encloses the parse.
				parser.parse(new InputSource(reader));
				Document d=parser.getDocument( );
				root=d.getDocumentElement();
			}
			catch( SAXException e )	{
				throw new RuntimeException("Ein XML-Parser-Fehler ist aufgetreten: " + e);
			}
		} catch (IOException e) {
			throw new RuntimeException("Datei kann nicht gelesen werden!");
		}
		
		if(root.getNodeType()==Node.ELEMENT_NODE )	{
			return(analyzeElementNode( root ));
		}
		return(null);
	}
	

	
	private static Klasse analyzeElementNode(Element root) {
		NodeList c;

        String nodeName=root.getTagName();
		nodeName=root.getNodeName();
		int nodeType=root.getNodeType();
		Node node;
		
		if(nodeType==Node.ELEMENT_NODE) {

			Klasse klasse = new Klasse();
			klasse.name=nodeName;
			// Attribute ansehen
			NamedNodeMap attributes=root.getAttributes();
			for(int k=0;k<attributes.getLength();k++) {
				if(attributes.item(k).getNodeType()==Node.ATTRIBUTE_NODE) {
					nodeName=attributes.item(k).getNodeName();
					String nodeValue=attributes.item(k).getNodeValue();
				}
			}
			
			// Unterbaum bearbeiten
			c=root.getChildNodes();
			for(int i=0;i<c.getLength();i++) {
				node=c.item(i);
				nodeName=root.getTagName();
				nodeName=root.getNodeName();
				nodeType=root.getNodeType();
			}	
			return(klasse);
		}
	
		return(null);
	}
	

	/**
	 * Returns the value of the first direct TEXT_NODE child after it passes through
	 * HTMLtool.XMLToString, or "" when there is none. For example, for <a>x<b/>y</a> only "x" is
	 * converted and "y" is ignored; CDATA children are not TEXT_NODEs and so are skipped.
	 */
	public static String getStringNode(Node n) {
		NodeList c=n.getChildNodes();
		for(int k=0;k<c.getLength();k++) {
			if(c.item(k).getNodeType()==Node.TEXT_NODE) {
				return(HTMLtool.XMLToString(c.item(k).getNodeValue()));
			}
		}
		return("");
	}

}
