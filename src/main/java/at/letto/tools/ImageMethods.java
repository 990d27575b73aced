package at.letto.tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

/** Umwandlung von Bilddateien von und nach Base64. */
public class ImageMethods {

    /** Inhalt der Datei als Base64, null wenn sie nicht lesbar ist. */
    public static String loadFileAsBase64(File file) {
        // A null or unreadable file gives null. The whole file is held in memory twice: as bytes
        // and as text.
        try {
            return Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Speichert den Base64-Inhalt als Datei (Ordner werden angelegt); true bei Erfolg. */
    public static boolean saveBase64Image(String base64, File out) {
        byte[] data = decodeBase64(base64);
        if (data == null) return false;
        try {
            // getAbsoluteFile gives even a bare file name a parent folder that mkdirs can create.
            File dir = out.getAbsoluteFile().getParentFile();
            // The mkdirs result is not checked; a failed write below ends in the IOException
            // branch.
            if (dir != null) dir.mkdirs();
            Files.write(out.toPath(), data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Dekodiert Base64; alles bis zum ersten Komma (z.B. "data:image/png;base64,") und Leerraum werden übergangen. null bei ungültigem Text. */
    public static byte[] decodeBase64(String base64) {
        if (base64 == null) return null;
        int i = base64.indexOf(',');
        try {
            // Cutting at the first comma drops a data-URL prefix. Removing whitespace lets wrapped
            // Base64 through, which the basic decoder would reject.
            return Base64.getDecoder().decode((i >= 0 ? base64.substring(i + 1) : base64).replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
