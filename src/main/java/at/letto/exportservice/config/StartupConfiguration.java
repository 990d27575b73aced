/*
 * Does the service's one-time startup work inside a configuration bean's constructor, so it runs
 * while the Spring context is being built. It loads stored export/import data and drops outdated
 * entries. It then initialises the command runner with the jar root path and the console charset,
 * and gives the image service the configured server name.
 */
package at.letto.exportservice.config;

import at.letto.exportservice.service.CmdService;
import at.letto.exportservice.service.ExportImportService;
import at.letto.exportservice.service.LocalImageService;
import at.letto.tools.ServerStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;

@Configuration
public class StartupConfiguration {

    private MicroServiceConfiguration microServiceConfiguration;
    private CmdService cmdService;
    private ExportImportService exportImportService;
    private LocalImageService imageService;

    // ermittlung des RootPath (funktioniert auch in der jar-Datei)
    public static String ROOT_PATH     = ServerStatus.getRootPath(StartupConfiguration.class).replaceAll("\\\\","/");

    // Zeichensatz für die Cmd-Aufrufe
    protected static String cmdCharset    = ServerStatus.getEncoding();

    // Konstruktur für die Startup-Konfiguration
    public StartupConfiguration(
            MicroServiceConfiguration microServiceConfiguration,
            CmdService cmdService,
            ExportImportService exportImportService,
            LocalImageService imageService)
    {
        this.microServiceConfiguration = microServiceConfiguration;
        this.cmdService = cmdService;
        this.exportImportService = exportImportService;
        exportImportService.loadExportImportData();
        // This runs after loading, so outdated entries read from storage are removed at once
        // instead of waiting for the first scheduled cleanup.
        exportImportService.deleteOutdatedData();
        cmdService.init(false, ROOT_PATH,cmdCharset);
        // The server name is empty if the servername property is unset.
        imageService.init(microServiceConfiguration.getServername());
        LOGGER.info("Startup finished");
    }


    final static Logger LOGGER = LoggerFactory.getLogger(StartupConfiguration.class);
}
