package at.letto.tools.logging;

import lombok.Getter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Einfacher Logger, der Zeilen mit Zeitstempel an eine Datei anhängt. */
public class EasyLeTToLogger {

    /** Die Logdatei */
    @Getter
    private final File logfile;
    private final String name;
    private final LogLevel level;

    /** Logger für die Datei logFilePath; level null gilt als INFO. */
    public EasyLeTToLogger(String logFilePath, String name, LogLevel level) {
        this.logfile = new File(logFilePath);
        this.name = name;
        this.level = level == null ? LogLevel.INFO : level;
    }

    /** Schreibt eine normale Meldung (nur bei LogLevel INFO). */
    public void logMessage(String msg) {
        if (level == LogLevel.INFO) write(msg);
    }

    /** Schreibt eine kritische Meldung mit "CRITICAL: " davor (außer bei LogLevel OFF). */
    public void logMessageCritical(String msg) {
        if (level != LogLevel.OFF) write("CRITICAL: " + msg);
    }

    /**
     * synchronized keeps the lines of concurrent threads from mixing within one logger. Separate
     * instances on the same file do not share this lock.
     */
    private synchronized void write(String msg) {
        // The folders are checked on every write, so a deleted log folder is created again.
        File dir = logfile.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // Append mode, with the file opened and closed for each line. Write errors are ignored so
        // that logging does not disturb the caller.
        try (Writer w = new FileWriter(logfile, StandardCharsets.UTF_8, true)) {
            w.write(time + " [" + name + "] " + msg + "\n");
        } catch (IOException ignored) {
        }
    }
}
