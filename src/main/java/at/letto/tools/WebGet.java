package at.letto.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Laden von Dateien über URLs. */
public class WebGet {

    /** Lädt die URL in die Datei (Ordner werden angelegt); true bei Erfolg, sonst wird die Datei entfernt. */
    public static boolean readFileFromURL(String url, File out) {
        try {
            URLConnection con = URI.create(url).toURL().openConnection();
            // Times are in milliseconds: 30 s to connect and 60 s for each read, so a stalled
            // server cannot hold the call forever.
            con.setConnectTimeout(30000);
            con.setReadTimeout(60000);
            File dir = out.getAbsoluteFile().getParentFile();
            if (dir != null) dir.mkdirs();
            try (InputStream in = con.getInputStream()) {
                Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            // This removes a partly written file, and also any existing file at that path, even
            // when the failure came before copying.
            out.delete();
            return false;
        }
    }
}
