package at.letto.basespringboot.config;

import at.letto.tools.logging.LogLevel;

/** Hilfsmethoden zur Log-Konfiguration. */
public class BaseLoggingConfiguration {

    /** LogLevel zum Namen (Groß-/Kleinschreibung egal); null oder unbekannter Text ergibt INFO */
    public static LogLevel newLogLevel(String level) {
        // The input is trimmed, so " debug " matches DEBUG. An empty string matches nothing and
        // gives INFO.
        for (LogLevel l : LogLevel.values())
            if (l.name().equalsIgnoreCase(level == null ? "" : level.trim())) return l;
        return LogLevel.INFO;
    }

}
