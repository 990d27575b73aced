/*
 * Spring service whose loadLto returns null for any file passed in.
 */
package at.letto.exportservice.service;

import at.letto.export.dto.ImportExportDto;

import java.io.File;

import org.springframework.stereotype.Service;

@Service
public class LtoService {

    public ImportExportDto loadLto(File file) {
        return null;
    }
}
