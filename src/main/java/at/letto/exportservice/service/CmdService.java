package at.letto.exportservice.service;

import at.letto.basespringboot.cmd.CmdThread;

import lombok.Getter;

import org.springframework.stereotype.Service;
import org.springframework.util.FileSystemUtils;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Verwaltet die Hintergrund-Threads der Exporte und Importe und löscht deren Verzeichnisse. */
@Service
public class CmdService {

    /** Verzeichnis der jar-Datei, mit '/' als Trennzeichen */
    @Getter private String rootPath;

    /** Zeichensatz der Kommandozeilen-Aufrufe */
    @Getter private String cmdCharset;

    /** laufende bzw. noch nicht freigegebene Threads */
    private final Set<CmdThread> threads = ConcurrentHashMap.newKeySet();

    /**
     * Setzt Root-Pfad und Zeichensatz, bevor Threads erzeugt werden.
     * @param unused wird von diesem Dienst nicht verwendet
     */
    public void init(boolean unused, String rootPath, String cmdCharset) {
        this.rootPath = rootPath;
        this.cmdCharset = cmdCharset;
    }

    /** Merkt sich den (gestarteten) Thread und wartet höchstens timeoutMillis ms auf sein Ende. */
    public void addThread(CmdThread t, long timeoutMillis) {
        // The thread is registered before waiting, so it is tracked even if the wait below times
        // out.
        threads.add(t);
        // A timeout of zero or less returns at once and leaves the thread running. Passing it on
        // to join(0) would wait forever.
        if (timeoutMillis <= 0) return;
        try {
            t.join(timeoutMillis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Unterbricht den Thread, wartet höchstens 10 s auf sein Ende (damit er danach keine Dateien
     * mehr schreibt, die der Aufrufer gleich löscht) und vergisst ihn.
     */
    public void removeThread(CmdThread t) {
        t.interrupt();
        // A thread removing itself must not join itself, because that would block for the full 10
        // s.
        if (t != Thread.currentThread()) {
            try {
                t.join(10000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // The thread is forgotten even if it is still alive after the timeout.
        threads.remove(t);
    }

    /** Löscht ein Verzeichnis mit seinem ganzen Inhalt oder eine einzelne Datei. */
    public void delete(String path) {
        FileSystemUtils.deleteRecursively(new File(path));
    }

}
