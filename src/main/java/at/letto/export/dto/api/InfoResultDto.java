package at.letto.export.dto.api;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.HashMap;
import java.util.List;

/**
 * Antwort von GET /export/auth/user/info: Revision, Version und die export- und importierbaren Klassen.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class InfoResultDto {

    private String revision;
    private String version;
    /**
     * Both lists and info have no default and stay null unless the constructor or a setter fills
     * them.
     */
    private List<String> exportClasses;
    private List<String> importClasses;
    private HashMap<String, String> info;
}
