package at.letto.tools;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Kodierfunktionen. */
public class ENCRYPT {

    /**
     * Dekodiert einen Base64-Text (Zeilenumbrüche und ein "data:...;base64,"-Präfix sind erlaubt) als UTF-8-Text.
     * @throws IOException wenn der Text kein gültiges Base64 ist
     */
    public static String base64DecodeString(String b64) throws IOException {
        // A null result marks invalid Base64, and null input gives null too; both become an
        // IOException.
        byte[] data = ImageMethods.decodeBase64(b64);
        if (data == null) throw new IOException("invalid base64");
        return new String(data, StandardCharsets.UTF_8);
    }
}
