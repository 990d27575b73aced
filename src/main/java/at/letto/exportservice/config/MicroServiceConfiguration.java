/*
 * Supplies the export service's microservice settings on top of the shared base configuration.
 * Once injection is done, it hands itself and an export endpoint description to the web security
 * setup.
 */
package at.letto.exportservice.config;

import at.letto.basespringboot.config.BaseMicroServiceConfiguration;
import at.letto.basespringboot.security.WebSecurityConfig;
import at.letto.export.endpoints.ExportEndpoint;

import jakarta.annotation.PostConstruct;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MicroServiceConfiguration extends BaseMicroServiceConfiguration {

    /**
     * This is an empty string when the servername property is missing, because of the empty
     * default after the colon.
     */
    @Value("${servername:}")
    @Getter
    private String servername;

    @Autowired
    private WebSecurityConfig webSecurityConfig;

    @PostConstruct
    public void init() {
        webSecurityConfig.init(this, new ExportEndpoint());
    }

}
