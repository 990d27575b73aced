package at.letto.math.html;

/** Parser-Einstellungen für HTML-Texte. */
public class HTMLParser {

    /** XML: wohlgeformter Text (XML-Parser), GUI: HTML-Fragment wie im Browser */
    public enum HTMLPARSEMODE { GUI, XML }
}
