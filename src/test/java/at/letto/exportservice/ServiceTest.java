package at.letto.exportservice;

import at.letto.export.dto.ExportResultDto;
import at.letto.export.dto.FileTransferDto;
import at.letto.export.dto.ImportDto;
import at.letto.export.dto.ImportExportDto;
import at.letto.export.dto.ImportResultDto;
import at.letto.export.dto.api.ExportRequestDto;
import at.letto.export.dto.api.ImportRequestDto;

import java.nio.file.Path;
import java.util.HashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import stubs.ServiceStub;

/**
 * Base of the tests: the service on a random port (one Spring context for all test classes) and the
 * stand-in for the data, edit and question services, started once.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
        properties = {"export.http.port=0", "export.ajp.port=0"})
public abstract class ServiceTest {

    public static final String TOKEN = "stubtoken";
    public static final ServiceStub STUB = ServiceStub.start(Path.of("stubs/sample-data.json"), 0, TOKEN);

    @Autowired protected TestRestTemplate rest;

    /** the REST calls with the user 'user' */
    protected TestRestTemplate user() {
        return rest.withBasicAuth("user", "userpassword");
    }

    /** params from key, value pairs */
    protected static HashMap<String, String> params(String... kv) {
        HashMap<String, String> p = new HashMap<>();
        // Pairs are read in order, and a trailing key without a value is ignored. For example,
        // ("a","1","b") gives {a=1}, and ("a","1","a","2") gives {a=2}.
        for (int i = 0; i + 1 < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
        return p;
    }

    /** params that point at the stand-in */
    protected static HashMap<String, String> stubParams(String... kv) {
        HashMap<String, String> p = params("dataserviceurl", STUB.getUrl(), "editserviceurl", STUB.getUrl(),
                "questionserviceurl", STUB.getUrl(), "token", TOKEN);
        p.putAll(params(kv));
        return p;
    }

    protected ExportResultDto export(ImportExportDto dto, String transferID, HashMap<String, String> params) {
        ExportRequestDto request = new ExportRequestDto();
        request.setExportDto(dto);
        request.setTransferID(transferID);
        request.setParams(params);
        return user().postForObject("/export/auth/user/export", request, ExportResultDto.class);
    }

    protected ImportResultDto importFile(FileTransferDto file, String transferID, HashMap<String, String> params) {
        ImportRequestDto request = new ImportRequestDto();
        request.setImportDto(new ImportDto());
        request.getImportDto().setFile(file);
        request.setTransferID(transferID);
        request.setParams(params);
        return user().postForObject("/export/auth/user/import", request, ImportResultDto.class);
    }

    /** starts an export and waits for its end (synchron) */
    protected ExportResultDto exportSync(ImportExportDto dto, String transferID, String... kv) {
        HashMap<String, String> p = stubParams(kv);
        // A caller's cmd is kept, but synchron is always forced, so the call returns only after
        // the export has finished.
        p.putIfAbsent("cmd", "new");
        p.put("synchron", "true");
        return export(dto, transferID, p);
    }

    /** starts an import and waits for its end (synchron) */
    protected ImportResultDto importSync(FileTransferDto file, String transferID, String... kv) {
        HashMap<String, String> p = params(kv);
        p.putIfAbsent("cmd", "new");
        p.put("synchron", "true");
        return importFile(file, transferID, p);
    }
}
