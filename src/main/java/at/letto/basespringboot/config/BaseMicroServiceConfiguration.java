package at.letto.basespringboot.config;

import lombok.Getter;

import org.apache.catalina.connector.Connector;
import org.apache.coyote.ajp.AbstractAjpProtocol;
import org.springframework.beans.factory.annotation.Value;

/** Basis der Service-Konfiguration: Ports und Passwort aus application.properties. */
@Getter
public class BaseMicroServiceConfiguration {

    /**
     * These fields have no defaults, so a missing property key stops the Spring context from
     * starting.
     */
    @Value("${export.http.port}")
    private int exportHttpPort;

    /** wird nur gemeldet, es wird kein HTTPS-Connector geöffnet */
    @Value("${export.https.port}")
    private int exportHttpsPort;

    @Value("${export.ajp.port}")
    private int exportAjpPort;

    /** Passwort des Benutzers 'user' */
    @Value("${user.user.password}")
    private String userUserPassword;

    /** AJP/1.3-Connector auf dem angegebenen Port, ohne geforderten Secret */
    public Connector createAjpConnector(int port) {
        Connector connector = new Connector("AJP/1.3");
        connector.setPort(port);
        // Only AJP protocol handlers have this setting; any other handler type is returned
        // unchanged.
        if (connector.getProtocolHandler() instanceof AbstractAjpProtocol<?> ajp) ajp.setSecretRequired(false);
        return connector;
    }

}
