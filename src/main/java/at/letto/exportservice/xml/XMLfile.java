package at.letto.exportservice.xml;

import at.letto.export.dto.ImportExportDto;
import at.letto.exportservice.dto.ImportParams;
import at.letto.tools.FileTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class XMLfile {


    // directly check the Root Element, the Format of the file is recognized directly
	public abstract boolean checkRootElementName(String rootname);
	
	/**
	 * Keeps the text before the first whitespace, e.g. "letto mode=x" gives "letto"; text with no
	 * whitespace is returned as it is.
	 */
	protected String getElementName(String rootname) {
		Matcher m = Pattern.compile("^([^\\s]+)\\s.*").matcher(rootname);
		if(m.find()) {
			return(m.group(1));
		}
		return(rootname);
	}
	
	// Opportunity for elimination of non-XML characters
	public void readContentPrepare(Vector<String> inhalt) {
		
	}
	
	public abstract ImportExportDto parseXMLnode (Element node, XMLconfig conf, ImportParams importParams);
	
	/**
	 * Detection uses the first format in this order whose checkRootElementName accepts the root
	 * name, so order decides ties.
	 */
	public static final Vector<XMLfile> XMLformats=registerXMLfiles();

    /**
     * Registers the supported XML file formats
     * @return Vector<XMLfile>
     */
    private static Vector<XMLfile> registerXMLfiles() {
        Vector<XMLfile> ret = new Vector<XMLfile>();
        ret.add(new XMLfileLTO());
        ret.add(new XMLfileMoodle());
        return (ret);
    }

    /*
	 * Verschiedene Aufrufe, vom Dateinamen, Vector oder BufferedReader der Datei.
	 * Damit kann automatisch erkannt werden, welche XML-Struktur vorliegt und es wird dann die
	 * entsprechende XMLfile Klasse verwendet.
	 */

    /**
     * Reads the name of the first element marked with <
     * e.g. <ROOT> or <graphic class-id="fmw.laws.1" format="10" libraryNr="4">
     * @param inhalt Vector<String>
     * @return String
     */
    private static String getRootElementString(Vector<String> inhalt) {
		String line="";
		for(String s:inhalt) {
			// Lines are joined with a space, so a root tag split over several lines is still found
			// once its closing '>' has been read.
			line+=" "+s.trim();
			// Processing instructions and single-line comments are removed before matching, so the
			// XML declaration is not taken for the root element.
			line = line.replaceAll("\\<\\?.*\\?\\>", "");
			line = line.replaceAll("\\<\\!\\-\\-.*\\-\\-\\>","");
			line = line.trim();
			Matcher m;
			// Group 1 is the tag name without its attributes, and names beginning with '?' or '!'
			// are skipped; null comes back if no tag is found.
			if((m=Pattern.compile("\\<([^\\?\\!\\s\\>]+[^\\s\\>]*)(\\s[^\\>]*)?\\>").matcher(line)).find()) {
				return(m.group(1));
			}
		}
		return(null);
	}

    /**
     * Loads a file from the file system
     * @param file File
     * @param conf XMLconfig Configuration
     * @param importParams ImportParams
     * @return ImportExportDto
     */
	public static ImportExportDto loadXML(File file, XMLconfig conf, ImportParams importParams) {
		Vector<String> data;
		// A null or empty read counts as unreadable, so an empty file fails here rather than in
		// the parser.
		if((data=FileTools.readFile(file))==null || data.size()<=0)			
			throw new RuntimeException("Datei kann nicht gelesen werden!");
        return(loadXML(data,conf,importParams));
	}

    /**
     * Loads a file from the file system
     * @param filename String filepath
     * @param conf XMLconfig Configuration
     * @param importParams ImportParams
     * @return ImportExportDto
     */
    public static ImportExportDto loadXML(String filename, XMLconfig conf, ImportParams importParams) {
		if(filename==null || filename.length()==0)
			throw new RuntimeException("Dateiname leer!");
		File file = new File(filename);
		return(loadXML(file,conf,importParams));
	}

    /**
     * Loads the XML content from a reader
     * @param reader BufferedReader
     * @param conf XMLconfig Configuration
     * @param importParams ImportParams
     * @return ImportExportDto
     */
    public static ImportExportDto loadXML(BufferedReader reader, XMLconfig conf, ImportParams importParams) {
		Vector<String> inhalt = new Vector<String>();
		try (reader) {
			String sl;
			// A read error ends the load; the reader is closed in either case.
			while ((sl = reader.readLine()) != null)
				inhalt.add(sl);
		} catch (IOException e) {
			throw new RuntimeException("Datei kann nicht gelesen werden!");
		}
		return(loadXML(inhalt,conf,importParams));
	}

    /**
     * Parses the XML content given as lines
     * @param inhalt Vector<String> Content
     * @param conf XMLconfig Configuration
     * @param importParams ImportParams
     * @return ImportExportDto
     */
	public static ImportExportDto loadXML(Vector<String> inhalt, XMLconfig conf, ImportParams importParams) {
		try {
			DOMParser parser = new DOMParser();
			Element root=null;

			XMLfile xmlfile=null;
			try {

				parser.setFeature("http://apache.org/xml/features/dom/include-ignorable-whitespace", false);
				// do not resolve external entities or DTDs
				parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

				// Removes control characters 0 to 8 from every line in place, which changes the
				// caller's vector; tabs and line breaks are kept.
				for(int i=0;i<inhalt.size();i++) {					
					String sl = inhalt.get(i);
					StringBuilder sb = new StringBuilder();
					for(char c:sl.toCharArray()) {
						if(c>8)
					    sb.append(c);
						}
					sl = sb.toString();
					inhalt.set(i, sl);
				}			
				
				String rootElementString = getRootElementString(inhalt);
				for(XMLfile f:XMLformats) {
					// The first matching format wins, and later ones are not allowed to replace
					// it.
					if(xmlfile==null && f.checkRootElementName(rootElementString))
						xmlfile=f;
				}
				if(xmlfile!=null) {
					// Format-specific cleanup has to run after detection and before the lines are
					// joined and parsed.
					xmlfile.readContentPrepare(inhalt);
					StringBuffer inhaltAsString = new StringBuffer();
					for(String s:inhalt)
						inhaltAsString.append(s+"\n");
					parser.parse(new InputSource(new StringReader(inhaltAsString.toString())));
					Document d = parser.getDocument();
					root = d.getDocumentElement();
				}
			} catch (SAXException e) {
				throw new RuntimeException("Ein XML-Parser-Fehler ist aufgetreten: " + e);
			}

			// Unknown root names and failed detection both end up as the same format error.
			if (root==null || xmlfile==null)
				throw new RuntimeException("Die Datei hat ein ungültiges Format!");

			return(xmlfile.parseXMLnode(root,conf,importParams));
			
		} catch (IOException e) {
		    e.printStackTrace();
			throw new RuntimeException("Datei kann nicht gelesen werden!");
		}
	}

}
