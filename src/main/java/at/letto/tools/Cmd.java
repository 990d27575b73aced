package at.letto.tools;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

/** Hilfsmethoden zum Schreiben von Textdateien und für externe Kommandos. */
public class Cmd {

    /** Schreibt den Text UTF-8-kodiert in die Datei (Ordner werden angelegt); true bei Erfolg. */
    public static boolean writefile(String content, File file) {
        try {
            // The absolute form gives a bare file name a parent, the working directory, so mkdirs
            // has a folder to work on.
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null) dir.mkdirs();
            // Null content writes an empty file. An existing file is truncated and overwritten.
            Files.writeString(file.toPath(), content == null ? "" : content, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Schreibt den Text UTF-8-kodiert in die Datei mit dem angegebenen Pfad. */
    public static boolean writefile(String content, String path) {
        return writefile(content, new File(path));
    }

    /** Schreibt die Zeilen in die Datei; eine Zeile ohne abschließenden Zeilenumbruch bekommt einen. */
    public static boolean writefile(Vector<String> lines, String path) {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append(line);
            // An empty vector writes an empty file. Lines must not be null.
            if (!line.endsWith("\n")) sb.append('\n');
        }
        return writefile(sb.toString(), path);
    }

    /**
     * Wandelt eine Seite eines PDF mit pdftoppm (poppler-utils) in ein JPG um.
     * @return dst, oder "" wenn die Umwandlung scheitert
     */
    public static String pdftojpg(int page, String src, String dst) {
        // pdftoppm appends ".jpg" to the prefix itself, so a given ".jpg" is cut off. For example,
        // "a/out.JPG" becomes prefix "a/out", the output is "a/out.jpg", and it is then renamed to
        // "a/out.JPG".
        String prefix = dst.toLowerCase().endsWith(".jpg") ? dst.substring(0, dst.length() - 4) : dst;
        File out = new File(prefix + ".jpg");
        try {
            // Output is discarded so that a full pipe buffer cannot stall pdftoppm before waitFor
            // returns. -singlefile keeps the page number out of the file name.
            Process p = new ProcessBuilder("pdftoppm", "-jpeg", "-singlefile", "-f", "" + page, "-l", "" + page, src, prefix)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // A zero exit code without the expected file still counts as failure.
            if (p.waitFor() != 0 || !out.isFile()) return "";
            if (!out.getPath().equals(dst) && !out.renameTo(new File(dst))) return "";
            return dst;
        } catch (IOException e) {
            return "";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "";
        }
    }
}
