package at.letto.tools;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

/** Dateifunktionen. */
public class FileTools {

    /** Liest eine UTF-8-Textdatei zeilenweise (ohne Zeilenumbrüche), null wenn sie nicht lesbar ist. */
    public static Vector<String> readFile(File file) {
        // A missing file, malformed UTF-8 or a null file all give null instead of an exception.
        try {
            return new Vector<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
