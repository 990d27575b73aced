package at.letto.exportservice;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.system.ApplicationHome;
import org.springframework.context.ApplicationContext;

import java.io.File;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/** Startklasse des Export-Service. */
@SpringBootApplication(scanBasePackages = {"at.letto.exportservice", "at.letto.basespringboot"})
public class ExportserviceApplication {

    /** Spring-Kontext, gesetzt sobald die Anwendung gestartet ist */
    public static ApplicationContext context;

    /** Manifest der laufenden jar-Datei, null außerhalb einer jar-Datei */
    public static Manifest manifest;

    public static void main(String[] args) {
        // The manifest is read before Spring starts, so it is already set when startup code reads
        // it.
        manifest = readManifest();
        context = SpringApplication.run(ExportserviceApplication.class, args);
    }

    /** liest META-INF/MANIFEST.MF der jar-Datei, aus der diese Klasse geladen wurde */
    private static Manifest readManifest() {
        File source = new ApplicationHome(ExportserviceApplication.class).getSource();
        // When the code runs from a classes folder rather than a jar, the source is a directory or
        // null, and then there is no manifest.
        if (source == null || !source.isFile()) return null;
        try (JarFile jar = new JarFile(source)) {
            return jar.getManifest();
        } catch (Exception e) {
            // Any read error yields null, the same as having no jar file.
            return null;
        }
    }

}
