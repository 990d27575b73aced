package at.letto.math.html;

import at.letto.tools.html.HTMLMODE;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.parser.ParseSettings;
import org.jsoup.parser.Parser;
import org.jsoup.parser.Tag;
import org.jsoup.parser.TagSet;

/** Geparster HTML-Text (jsoup-Baum), der wieder als HTML ausgegeben werden kann. */
public class HTMLmain {

    /** HTML-Elemente ohne Inhalt, die auch im XML-Modus nicht geschlossen werden müssen */
    private static final String[] VOID_TAGS = {"area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "source", "track", "wbr"};

    /** Wurzel des Baums, die Kinder sind der Text */
    private final Element root;

    /** Parst den Text im angegebenen Modus; null gilt als leerer Text. */
    public HTMLmain(String html, HTMLParser.HTMLPARSEMODE mode) {
        if (html == null) html = "";
        if (mode == HTMLParser.HTMLPARSEMODE.XML) {
            TagSet tags = new TagSet();
            // Without these void tags, the XML parser treats a lone <br> as open and puts the
            // following text inside it.
            for (String t : VOID_TAGS) tags.add(new Tag(t, Parser.NamespaceXml).set(Tag.Void));
            root = Parser.xmlParser().tagSet(tags).parseInput(html, "");
            // als HTML-Elemente ersetzen, damit sie im GUI-Modus als <br> statt <br /> ausgegeben werden
            for (Element e : root.getAllElements())
                if (e.tag().is(Tag.Void)) e.replaceWith(new Element(Tag.valueOf(e.normalName()), "", e.attributes().clone()));
        } else {
            // The shell document gives the body an owner document, whose output settings toString
            // adjusts.
            Document doc = Document.createShell("");
            root = doc.body();
            // preserveCase keeps tag and attribute names as written instead of lowercasing them.
            root.appendChildren(Parser.htmlParser().settings(ParseSettings.preserveCase).parseFragmentInput(html, root, ""));
        }
    }

    private HTMLmain(Element root) {
        this.root = root;
    }

    /** tiefe Kopie */
    @Override
    public HTMLmain clone() {
        return new HTMLmain(root.clone());
    }

    /** Gibt den Text als HTML aus (ohne Umformatierung); die weiteren Parameter werden nicht benötigt. */
    public String toString(HTMLMODE mode, Object a, Object b, int n) {
        Document doc = root.ownerDocument();
        // These settings belong to the owner document, so they apply to every node of it. In XML
        // mode the root is the document itself.
        if (doc != null) doc.outputSettings().prettyPrint(false).syntax(Document.OutputSettings.Syntax.html)
                .escapeMode(Entities.EscapeMode.base).charset("UTF-8");
        return root.html();
    }

    @Override
    public String toString() {
        return toString(HTMLMODE.GUI, null, null, -1);
    }
}
