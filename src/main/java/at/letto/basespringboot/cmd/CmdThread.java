package at.letto.basespringboot.cmd;

import org.springframework.web.util.HtmlUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.CompletableFuture;

/** Thread für eine Hintergrund-Aufgabe, die Shell-Befehle ausführen kann und ein HTML-Protokoll führt. */
public abstract class CmdThread extends Thread {

    /** Art der Shell, in der runCmd die Befehle ausführt */
    public enum CmdMode { BASH }

    private final File workDir;
    private final Charset charset;
    /**
     * StringBuffer synchronizes its appends, so task() can log while another thread reads
     * getHtmlOutput().
     */
    private final StringBuffer html = new StringBuffer();
    /**
     * volatile so that a thread polling isFinished() sees the write made by this thread.
     */
    private volatile boolean finished = false;

    /**
     * @param rootPath   Arbeitsverzeichnis der Shell (falls vorhanden)
     * @param cmdCharset Zeichensatz der Ausgaben der Shell
     * @param mode       Shell, derzeit nur BASH
     * @param cmds       wird nicht verwendet, die Befehle laufen über runCmd
     */
    public CmdThread(String rootPath, String cmdCharset, CmdMode mode, String... cmds) {
        // A missing or non-directory path gives null, and ProcessBuilder then uses the JVM's
        // working directory.
        workDir = rootPath != null && new File(rootPath).isDirectory() ? new File(rootPath) : null;
        Charset cs;
        try {
            // Charset.forName throws on null, unknown or illegal names; any of these falls back to
            // the platform default.
            cs = Charset.forName(cmdCharset);
        } catch (Exception e) {
            cs = Charset.defaultCharset();
        }
        charset = cs;
    }

    /** Die eigentliche Arbeit des Threads */
    public abstract void task();

    @Override
    public void run() {
        try {
            task();
        } finally {
            // This is set in finally so that isFinished() also turns true when task() throws.
            finished = true;
        }
    }

    /** true, sobald task() beendet ist */
    public boolean isFinished() {
        return finished;
    }

    /** hängt eine Meldung an das HTML-Protokoll an */
    protected void htmlOut(String text) {
        html.append(toHtml(text)).append("<br>\n");
    }

    /** hängt eine Fehlermeldung (rot) an das HTML-Protokoll an */
    protected void htmlErr(String text) {
        html.append("<span style=\"color:red\">").append(toHtml(text)).append("</span><br>\n");
    }

    /** das bisherige HTML-Protokoll */
    public String getHtmlOutput() {
        return html.toString();
    }

    private static String toHtml(String text) {
        // null is logged as the text "null". Escaping runs before the newline replacement, so the
        // inserted <br> stays markup.
        return HtmlUtils.htmlEscape(String.valueOf(text), "UTF-8").replace("\n", "<br>\n");
    }

    /**
     * Führt die Zeilen der Reihe nach in einem einzigen bash-Prozess aus (ein 'cd' gilt für die folgenden),
     * wartet auf dessen Ende und übernimmt stdout und stderr in das HTML-Protokoll.
     */
    public void runCmd(String[] lines) {
        Process p = null;
        try {
            // All lines run as one bash script, so a 'cd' or a variable carries over to later
            // lines. The exit code is not checked.
            p = new ProcessBuilder("bash", "-c", String.join("\n", lines)).directory(workDir).start();
            // Closing stdin gives commands that read input an immediate EOF instead of leaving
            // them waiting.
            p.getOutputStream().close();
            Process proc = p;
            // Both pipes are drained in parallel while waiting; a full, unread pipe would block
            // the process and waitFor would never return.
            CompletableFuture<String> out = CompletableFuture.supplyAsync(() -> read(proc.getInputStream()));
            CompletableFuture<String> err = CompletableFuture.supplyAsync(() -> read(proc.getErrorStream()));
            p.waitFor();
            // stripTrailing drops the final newline, so the protocol gets no empty extra <br>.
            String o = out.join().stripTrailing(), e = err.join().stripTrailing();
            if (!o.isEmpty()) htmlOut(o);
            if (!e.isEmpty()) htmlErr(e);
        } catch (InterruptedException e) {
            // Only waitFor throws InterruptedException, so p is already started here. The
            // interrupt flag is set again for the caller.
            p.destroyForcibly();
            htmlErr("interrupted: " + String.join("; ", lines));
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            htmlErr("Error in command: " + e.getMessage());
        }
    }

    /**
     * The stream is closed by try-with-resources. A read error yields "" and drops that output
     * without a message.
     */
    private String read(InputStream in) {
        try (in) {
            return new String(in.readAllBytes(), charset);
        } catch (Exception e) {
            return "";
        }
    }

}
