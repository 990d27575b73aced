package at.letto.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/** Öffentliche Info eines Service: Name und Autor. */
@Data
@NoArgsConstructor
public class ServiceInfoDTO {
    /**
     * Both fields stay null when BaseInfoController has no implementation to fill them.
     */
    private String serviceName;
    private String author;
}
