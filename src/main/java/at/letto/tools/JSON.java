package at.letto.tools;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/** JSON-Umwandlung mit Jackson; unbekannte Properties werden beim Lesen ignoriert. Fehler werfen UncheckedIOException. */
public class JSON {

    /**
     * One shared mapper for every call. It is safe to share once configured. Beans without
     * properties are written as {} instead of failing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    /** Objekt als JSON-Text. */
    public static String objToJson(Object obj) {
        // Jackson's checked exceptions are wrapped here and in the other methods, so callers need
        // no throws clause.
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Schreibt das Objekt als JSON in die Datei. */
    public static void objToJson(Object obj, File file) {
        try {
            MAPPER.writeValue(file, obj);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Liest ein Objekt der Klasse aus einer JSON-Datei. */
    public static <T> T jsonToObj(File file, Class<T> cls) {
        try {
            return MAPPER.readValue(file, cls);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Liest ein Objekt der Klasse aus einem JSON-Text. */
    public static <T> T jsonToObj(String json, Class<T> cls) {
        try {
            return MAPPER.readValue(json, cls);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Liest ein (generisches) Objekt aus einem JSON-Text. */
    public static <T> T jsonToObj(String json, TypeReference<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
