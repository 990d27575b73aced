package at.letto.tools;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Datums- und Zeitfunktionen. */
public class Datum {

    /** Aktuelle Zeit in Sekunden seit 1.1.1970. */
    public static long nowDateInteger() {
        // Integer division drops the milliseconds, so the value rounds down to whole seconds.
        return System.currentTimeMillis() / 1000;
    }

    /** Datum als "dd.MM.yyyy", "" bei null. */
    public static String formatSimple(Date date) {
        // A new formatter on each call, because SimpleDateFormat instances are not thread-safe.
        return date == null ? "" : new SimpleDateFormat("dd.MM.yyyy").format(date);
    }
}
