package at.letto.tools.logging;

/**
 * Stufe, ab der ein Logger Meldungen schreibt: INFO schreibt alle, CRITICAL nur die kritischen, OFF keine.
 */
public enum LogLevel {
    /**
     * The logger compares levels only by equality, not by their order.
     */
    INFO, CRITICAL, OFF
}
