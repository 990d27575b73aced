/*
 * Exposes the service's REST API as three endpoints under /export/auth/user. Each endpoint unpacks
 * its request DTO, passes the parts to the shared export/import service and wraps the result with
 * ResponseEntity.ok. The HTTP status is therefore 200 for every returned result, and any outcome
 * details travel inside the DTOs.
 */
package at.letto.exportservice.controller;

import at.letto.export.dto.ExportResultDto;
import at.letto.export.dto.ImportResultDto;
import at.letto.export.dto.api.ExportRequestDto;
import at.letto.export.dto.api.ImportRequestDto;
import at.letto.export.dto.api.InfoResultDto;
import at.letto.exportservice.service.ExportImportService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("")
public class ApiController {

    @Autowired private ExportImportService exportImportService;

    @PostMapping("/export/auth/user/export")
    public ResponseEntity<ExportResultDto> exportData(@RequestBody ExportRequestDto exportRequestDto) {
        // The export DTO, transfer ID and params are passed on as separate arguments, so the
        // service never sees the request wrapper.
        ExportResultDto result = exportImportService.exportData(exportRequestDto.getExportDto() , exportRequestDto.getTransferID(), exportRequestDto.getParams());
        return ResponseEntity.ok(result);
    }

    @PostMapping("/export/auth/user/import")
    public ResponseEntity<ImportResultDto> importData(@RequestBody ImportRequestDto importRequestDto) {
        // Unlike export, import also forwards the list of classes to import.
        ImportResultDto result = exportImportService.importData(
                importRequestDto.getImportDto() ,
                importRequestDto.getTransferID(),
                importRequestDto.getParams(),
                importRequestDto.getImportClasses());
        return ResponseEntity.ok(result);
    }

    @GetMapping("/export/auth/user/info")
    public ResponseEntity<InfoResultDto> infoData() {
        // This takes no input and returns the service's current info snapshot.
        InfoResultDto result = exportImportService.infoData();
        return ResponseEntity.ok(result);
    }

}
