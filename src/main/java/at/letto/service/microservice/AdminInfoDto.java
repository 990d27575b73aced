package at.letto.service.microservice;

import lombok.Data;
import lombok.NoArgsConstructor;

/** Admin-Info eines Service: seine Ports. */
@Data
@NoArgsConstructor
public class AdminInfoDto {
    private int httpPort;
    private int httpsPort;
    /**
     * All ports stay 0 unless they are set.
     */
    private int ajpPort;
}
