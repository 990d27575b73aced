package at.letto.tools.html;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/** Umwandlungen von Texten für XML und URLs. */
public class HTMLtool {

    /** Ersetzt &amp;, &lt;, &gt;, &quot; und &apos; durch XML-Entities; null bleibt null. */
    public static String StringToXML(String s) {
        if (s == null) return null;
        // &amp; must be replaced first; otherwise the & of the entities added later would be
        // escaped again, and "<" would become "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** Umkehrung von StringToXML; null bleibt null. */
    public static String XMLToString(String s) {
        if (s == null) return null;
        // &amp; is decoded last, so "&amp;lt;" gives "&lt;" and not "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&#39;", "'").replace("&amp;", "&");
    }

    /** Dekodiert %XX-Folgen (UTF-8), '+' bleibt erhalten; ungültige Eingaben bleiben unverändert. */
    public static String URLtoString(String s) {
        if (s == null) return null;
        try {
            // '+' becomes %2B first, because URLDecoder would otherwise turn it into a space.
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
