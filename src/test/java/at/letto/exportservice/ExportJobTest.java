/*
 * Tests the export job lifecycle through the export helpers of the shared base test class. A job
 * starts with cmd=new for the testquick or testdelay target. It is then queried with cmd=get or
 * removed with cmd=delete under the same transfer id. Each test gives its jobs a suffix after ID,
 * so their folders under DIR stay apart. The restart test clears the service's in-memory job map
 * and reloads it from the folders' status.json files. The cleanup test calls the minute crontab
 * hook directly to expire a job.
 */
package at.letto.exportservice;

import static org.assertj.core.api.Assertions.assertThat;

import at.letto.export.dto.ExportResultDto;
import at.letto.export.dto.questions.ExportQuestionV1;
import at.letto.exportservice.config.CrontabConfiguration;
import at.letto.exportservice.service.ExportImportService;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The export job machinery with the targets testquick and testdelay: commands, files, backlink, restart, cleanup. */
class ExportJobTest extends ServiceTest {

    /**
     * Prefix of every transfer id used here, so the job folders are named
     * DIR/ExportJobTest-<suffix>.
     */
    static final String ID = "ExportJobTest-";
    /**
     * Folder in which the service keeps one subfolder per transfer id; tests check job files and
     * deletions against it.
     */
    static final Path DIR = Path.of(ExportImportService.EXPORT_FILE_PATH);

    /**
     * Used directly by the restart test, which empties the service's job map and reloads it from
     * disk.
     */
    @Autowired private ExportImportService service;
    /**
     * Lets the cleanup test run the expiry sweep on demand.
     */
    @Autowired private CrontabConfiguration crontab;

    /**
     * Sends a minimal question named Q1 as payload; kv holds alternating keys and values for
     * params, so run("quick", "cmd", "new", "target", "testquick") addresses transfer id
     * ExportJobTest-quick.
     */
    private ExportResultDto run(String id, String... kv) {
        ExportQuestionV1 q = new ExportQuestionV1();
        q.setName("Q1");
        return export(q, ID + id, params(kv));
    }

    /**
     * Sends only a command and no payload, for get and delete on a job that already exists.
     */
    private ExportResultDto cmd(String id, String cmd) {
        return export(null, ID + id, params("cmd", cmd));
    }

    @Test
    void testquickWritesItsFilesAndDefaultAnswersTheExistingJob() {
        // testquick finishes inside this call, so the first answer already carries OK and its
        // message.
        ExportResultDto r = run("quick", "cmd", "new", "target", "testquick");
        assertThat(r.getResult()).isEqualTo("OK");
        assertThat(r.getMsg()).isEqualTo("Test-Quick OK");
        // A finished job leaves its status, thread info and log in its own folder.
        assertThat(DIR.resolve(ID + "quick")).isDirectoryContaining("glob:**/status.json")
                .isDirectoryContaining("glob:**/threadinfo.html").isDirectoryContaining("glob:**/export.log");
        // The log path is reported under /export/export/<id>, not as the file system path of DIR.
        assertThat(r.getLogFile().getFilePath()).isEqualTo("/export/export/" + ID + "quick/export.log");
        // no cmd means default: the existing job answers, nothing new starts
        assertThat(run("quick", "target", "testdelay").getMsg()).isEqualTo("Test-Quick OK");
    }

    @Test
    void testdelayAnswersProgressThenOkAndCallsTheBacklink() throws Exception {
        // Completed by the listener with the request body of the backlink call.
        CompletableFuture<String> received = new CompletableFuture<>();
        // Port 0 lets the system pick a free port, bound to the loopback address only.
        HttpServer listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        listener.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes());
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            received.complete(body);
        });
        listener.start();
        try {
            String backlink = "http://127.0.0.1:" + listener.getAddress().getPort() + "/done";
            // A two-second delay job runs in the background, so the first answer has an empty
            // result.
            ExportResultDto r = run("delay", "cmd", "new", "target", "testdelay", "delaytime", "2", "backlink", backlink);
            assertThat(r.getResult()).isEmpty();
            // While running, the message is loading or progress such as 1/2 seconds -> 50%; the
            // regex allows a single-digit elapsed count.
            assertThat(cmd("delay", "get").getMsg()).matches("loading|\\d/2 seconds -> \\d+%");
            // Waits up to 10 seconds for the backlink call, whose body must be the transfer id.
            assertThat(received.get(10, TimeUnit.SECONDS)).isEqualTo(ID + "delay");
            // Once the backlink has arrived, get returns the finished result.
            r = cmd("delay", "get");
            assertThat(r.getResult()).isEqualTo("OK");
            assertThat(r.getMsg()).isEqualTo("Test-Delay OK");
        } finally {
            // Stops the listener at once, even when an assertion above has failed.
            listener.stop(0);
        }
    }

    @Test
    void synchronWaitsForTheEnd() {
        // synchron=true makes the call block through the two-second delay and return the final
        // result.
        ExportResultDto r = run("sync", "cmd", "new", "target", "testdelay", "delaytime", "2", "synchron", "true");
        assertThat(r.getResult()).isEqualTo("OK");
        assertThat(r.getMsg()).isEqualTo("Test-Delay OK");
    }

    @Test
    void deleteStopsARunningJobAndRemovesItsFolder() {
        // Thirty seconds keeps the job running while delete arrives; an empty result shows that it
        // has not finished.
        assertThat(run("del", "cmd", "new", "target", "testdelay", "delaytime", "30").getResult()).isEmpty();
        // Delete answers DELETED for a running job, and the job is then unknown to get.
        assertThat(cmd("del", "delete").getResult()).isEqualTo("DELETED");
        assertThat(DIR.resolve(ID + "del")).doesNotExist();
        assertThat(cmd("del", "get").getResult()).isEqualTo("NOTFOUND");
    }

    @Test
    void unknownCommandTransferIdAndTargetAreErrors() {
        // An unknown command is reported together with its value.
        ExportResultDto r = run("x", "cmd", "nix");
        assertThat(r.getResult() + " " + r.getMsg()).isEqualTo("ERROR Command cmd=nix not found!");
        // Both ids would point outside DIR and are rejected before the target is looked at.
        for (String id : new String[]{"..", "../x"}) {
            r = export(null, id, params("cmd", "new", "target", "testquick"));
            assertThat(r.getResult() + " " + r.getMsg()).isEqualTo("ERROR transferID not valid!");
        }
        // With synchron=true the unknown-target error comes back in this call's result.
        r = run("target", "cmd", "new", "target", "nix", "synchron", "true");
        assertThat(r.getResult() + " " + r.getMsg()).isEqualTo("ERROR target nix not defined!");
    }

    @Test
    void restartReadsSavedStatusAndRemovesUnreadableFolders() throws Exception {
        // Leaves a finished job whose status.json stays on disk.
        assertThat(run("restart", "cmd", "new", "target", "testquick").getResult()).isEqualTo("OK");
        // A folder whose status.json cannot be parsed, and next to it a folder with no status file
        // at all.
        Path broken = Files.createDirectories(DIR.resolve(ID + "broken"));
        Files.writeString(broken.resolve("status.json"), "{broken");
        Path empty = Files.createDirectories(DIR.resolve(ID + "empty"));
        service.exportStatusAndResultHashMap.clear(); // as after a restart
        // Reloading from DIR restores the readable job and deletes both folders it cannot read.
        service.loadExportImportData();
        assertThat(broken).doesNotExist();
        assertThat(empty).doesNotExist();
        ExportResultDto r = cmd("restart", "get");
        // The restored job answers get with its saved result and message.
        assertThat(r.getResult() + " " + r.getMsg()).isEqualTo("OK Test-Quick OK");
    }

    @Test
    void cleanupRemovesExpiredTransfers() throws Exception {
        // valid=5 gives the job a lifetime of five seconds, since parseValidString reads a bare
        // number as seconds.
        assertThat(run("valid", "cmd", "new", "target", "testquick", "valid", "5").getResult()).isEqualTo("OK");
        // A sweep right after the job finished keeps the folder, because the five seconds have not
        // passed.
        crontab.everyMinute();
        assertThat(DIR.resolve(ID + "valid")).exists();
        // 6.1 seconds passes the five-second lifetime with some margin before the second sweep.
        Thread.sleep(6100);
        crontab.everyMinute();
        assertThat(DIR.resolve(ID + "valid")).doesNotExist();
        assertThat(cmd("valid", "get").getResult()).isEqualTo("NOTFOUND");
    }

    @Test
    void parseValidStringReadsSecondsAndUnits() {
        // The first argument is the fallback: "90" is 90 s, "5m" is 5*60=300, "1d2h" is
        // 86400+7200=93600, and text that cannot be parsed or is empty yields 7.
        assertThat(ExportImportService.parseValidString(7, "90")).isEqualTo(90);
        assertThat(ExportImportService.parseValidString(7, "5m")).isEqualTo(300);
        assertThat(ExportImportService.parseValidString(7, "1d2h")).isEqualTo(93600);
        assertThat(ExportImportService.parseValidString(7, "garbage")).isEqualTo(7);
        assertThat(ExportImportService.parseValidString(7, "")).isEqualTo(7);
    }
}
