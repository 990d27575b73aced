package at.letto.tools;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Angaben über die laufende Installation. */
public class ServerStatus {

    /**
     * Ordner, aus dem die Klasse geladen wurde: der Ordner der jar-Datei bzw. der classes-Ordner.
     * Ist er nicht bestimmbar, das Arbeitsverzeichnis.
     */
    public static String getRootPath(Class<?> cls) {
        try {
            String s = cls.getProtectionDomain().getCodeSource().getLocation().toString();
            // The prefixes are removed in this order, so nested forms lose each of them in turn,
            // e.g. "jar:file:/x/app.jar!/" becomes "/x/app.jar!/".
            for (String prefix : new String[]{"jar:", "nested:", "file:"})
                if (s.startsWith(prefix)) s = s.substring(prefix.length());
            // Everything from the first '!' is the path inside the archive.
            int i = s.indexOf('!');
            if (i >= 0) s = s.substring(0, i);
            // Turns escapes such as %20 back into the real characters of the file name.
            File f = new File(URLDecoder.decode(s, StandardCharsets.UTF_8));
            // A jar file is replaced by its folder; a classes folder is kept as it is.
            if (f.isFile()) f = f.getParentFile();
            return f.getAbsolutePath();
        } catch (RuntimeException e) {
            // A missing code source (NullPointerException) or a bad % escape ends here.
            return new File("").getAbsolutePath();
        }
    }

    /** Name des Standard-Zeichensatzes der Plattform. */
    public static String getEncoding() {
        return Charset.defaultCharset().name();
    }

    /** Implementation-Version aus dem Manifest, sonst "1.0". */
    public static String getRevision() {
        // When the code does not run from a jar with that manifest entry, the version is null and
        // "1.0" is used.
        Package p = ServerStatus.class.getPackage();
        String v = p == null ? null : p.getImplementationVersion();
        return v == null ? "1.0" : v;
    }
}
