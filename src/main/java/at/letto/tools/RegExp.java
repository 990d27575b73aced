package at.letto.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Hilfen für reguläre Ausdrücke. */
public class RegExp {

    /** Alle Treffer des Ausdrucks im Text, in ihrer Reihenfolge. */
    public static List<MatchResult> findMatches(String regex, String text) {
        List<MatchResult> result = new ArrayList<>();
        // Null text gives an empty list, but a null or invalid regex still throws.
        if (text == null) return result;
        // The regex is compiled on each call. toMatchResult keeps a copy of each match because the
        // next find() moves the matcher on.
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) result.add(m.toMatchResult());
        return result;
    }
}
