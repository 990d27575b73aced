/*
 * Runs periodic cleanup of the export/import state through Spring scheduling. Cron triggers fire
 * at second zero and use the server's default time zone.
 */
package at.letto.exportservice.config;

import at.letto.exportservice.service.CmdService;
import at.letto.exportservice.service.ExportImportService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
@EnableScheduling
public class CrontabConfiguration {

    @Autowired private CmdService cmdService;

    @Autowired private ExportImportService exportImportService;


    /** Diese Methode wird alle 30 Minuten ausgeführt */
    @Scheduled(cron="0 0/30 * * * ?")
    public void every30Minutes() {
    }

    /** Diese Methode wird alle Minute ausgeführt */
    @Scheduled(cron="0 0/1 * * * ?")
    public void everyMinute() {
        // Aufräumen der alten Daten
        exportImportService.deleteOutdatedData();
        // Both cleanups run one after the other on the scheduler thread. With Spring Boot's
        // default single-thread scheduler, a slow run delays the other scheduled jobs.
        exportImportService.deleteStoppedThreads();
    }


}
