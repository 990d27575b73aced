package at.letto.tools.tex;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/** Erzeugt LaTeX-Code aus Texten und die Köpfe von Testblättern und Beispielen (nur LaTeX-Kern, ohne Pakete). */
public class Tex {

    /** Leerer Wert in Köpfen: eine Linie zum Ausfüllen */
    private static final String BLANK = "\\underline{\\hspace{2cm}}";

    /** Klartext als LaTeX, Sonderzeichen maskiert; null ergibt "". */
    public static String stringToTex(String s) {
        return stringToTex(s, false);
    }

    /**
     * Text als LaTeX; null ergibt "".
     * @param html true: s ist HTML, b/strong, i/em, u, sup, sub werden umgesetzt, p/div/li/br beenden
     *             einen Absatz, andere Tags entfallen, Entities werden aufgelöst; false: s ist Klartext
     */
    public static String stringToTex(String s, boolean html) {
        if (s == null) return "";
        if (!html) return escape(s);
        StringBuilder sb = new StringBuilder();
        // parseBodyFragment also accepts text without html or body tags. Entities are decoded into
        // plain text nodes here.
        htmlToTex(Jsoup.parseBodyFragment(s).body(), sb);
        return sb.toString();
    }

    private static void htmlToTex(Node node, StringBuilder sb) {
        for (Node n : node.childNodes()) {
            // text() gives decoded text with whitespace runs collapsed, so "&amp;" arrives as &
            // and is written as \&.
            if (n instanceof TextNode t) sb.append(escape(t.text()));
            // Comments and other nodes that are not elements are dropped.
            if (!(n instanceof Element e)) continue;
            String cmd = switch (e.normalName()) {
                case "b", "strong" -> "\\textbf{";
                case "i", "em" -> "\\textit{";
                case "u" -> "\\underline{";
                case "sup" -> "\\textsuperscript{";
                case "sub" -> "\\textsubscript{";
                // script and style are skipped completely, including their content.
                case "script", "style" -> null;
                // Unknown tags add no command, but their content is still converted.
                default -> "";
            };
            if (cmd == null) continue;
            sb.append(cmd);
            htmlToTex(e, sb);
            // Only a real command opened a group, so only then is a brace closed.
            if (!cmd.isEmpty()) sb.append('}');
            // Block tags end the paragraph after their content. This also covers h1 to h9 and tr;
            // br has no content and gives only \par.
            if (e.normalName().matches("p|div|li|br|h\\d|tr")) sb.append("\\par\n");
        }
    }

    /** Maskiert die Sonderzeichen von LaTeX. */
    private static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                // \textbackslash{} is used because \\ would be read by LaTeX as a line break.
                case '\\' -> sb.append("\\textbackslash{}");
                // These seven characters only need a backslash in front.
                case '{', '}', '$', '&', '#', '%', '_' -> sb.append('\\').append(c);
                // \^ and \~ would be accent commands, so text commands are used for ^ and ~.
                case '^' -> sb.append("\\textasciicircum{}");
                case '~' -> sb.append("\\textasciitilde{}");
                // In LaTeX's default text font these characters print as other glyphs, so they are
                // set in math mode.
                case '<', '>', '|' -> sb.append('$').append(c).append('$');
                // A non-breaking space becomes LaTeX's tie, which is why a literal ~ is escaped
                // above.
                case '\u00a0' -> sb.append('~');
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String value(String s) {
        // Null and blank values both become a line to fill in.
        return s == null || s.isBlank() ? BLANK : s;
    }

    /** Kopf eines Testblatts; alle Werte sind bereits LaTeX, leere Werte werden als Linie zum Ausfüllen gesetzt. */
    public static String generateTestKopf(String gegenstand, String klasse, String gruppe, String testNr,
                                          String schuelerName, String datum, String punkte, String prozent, String note) {
        // Values are inserted without escaping, so they must already be LaTeX, e.g. produced by
        // stringToTex.
        return "\\par\\noindent Gegenstand: \\textbf{" + value(gegenstand) + "} \\quad Klasse: " + value(klasse)
                + " \\quad Gruppe: " + value(gruppe) + "\\hfill Datum: " + value(datum) + "\\par\n"
                + "\\noindent Test: \\textbf{" + value(testNr) + "}\\hfill Name: " + value(schuelerName) + "\\par\n"
                + "\\noindent Punkte: " + value(punkte) + "\\hfill Prozent: " + value(prozent) + " \\quad Note: " + value(note) + "\\par\n"
                + "\\noindent\\rule{\\textwidth}{0.8pt}\\par\n";
    }

    /** Kopfzeile eines Beispiels mit der Nummer als Zahl. */
    public static String generateBspKopf(int bspNr, String name, String pointsColor, String pointsSoll, String pointsIst, boolean line) {
        // The number is passed on as text, e.g. 3 gives "Beispiel 3".
        return generateBspKopf("" + bspNr, name, pointsColor, pointsSoll, pointsIst, line);
    }

    /**
     * Kopfzeile eines Beispiels: Nummer und Name links, erreichte / mögliche Punkte rechts.
     * @param pointsColor leer, ein Farbname (\textcolor) oder eine geöffnete Gruppe wie "{\color{blue}", die hier geschlossen wird
     * @param line        true: darunter eine Linie
     */
    public static String generateBspKopf(String bspNr, String name, String pointsColor, String pointsSoll, String pointsIst, boolean line) {
        // Missing earned points print a 1 cm line, and a null maximum prints nothing, e.g.
        // pointsIst "" and pointsSoll "6" give a line followed by " / 6".
        String points = "Punkte: " + (pointsIst == null || pointsIst.isBlank() ? "\\underline{\\hspace{1cm}}" : pointsIst)
                + " / " + (pointsSoll == null ? "" : pointsSoll);
        // A value starting with "{" is an open group such as "{\color{blue}" and is closed here.
        // Any other non-blank value is used as a colour name for \textcolor.
        if (pointsColor != null && pointsColor.startsWith("{")) points = pointsColor + points + "}";
        else if (pointsColor != null && !pointsColor.isBlank()) points = "\\textcolor{" + pointsColor + "}{" + points + "}";
        // The name is inserted as LaTeX without escaping; null gives an empty name.
        return "\\par\\noindent\\textbf{Beispiel " + bspNr + ": " + (name == null ? "" : name) + "}\\hfill " + points + "\\par\n"
                + (line ? "\\noindent\\rule{\\textwidth}{0.4pt}\\par\n" : "");
    }
}
