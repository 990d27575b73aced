/*
 * Configures the embedded Tomcat. The ports are read once from the microservice configuration in
 * the constructor. A customizer applies the HTTP port, and the server factory bean adds an AJP
 * connector. A reloading message source provides localized texts.
 */
package at.letto.exportservice.config;

import lombok.Getter;

import org.apache.catalina.connector.Connector;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.boot.web.servlet.server.ServletWebServerFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;

@Configuration
public class TomcatConfiguration {

    /**
     * Diese Eigenschaften werden aus der MicroServiceConfiguration übernommen
     * */
    @Getter
    private int httpPort;
    @Getter
    private int httpsPort;
    @Getter
    private int ajpPort;

    private MicroServiceConfiguration microServiceConfiguration;

    /**
     * The ports are copied here once, so the customizer, the factory bean and the admin info all
     * read the values present at construction time.
     */
    public TomcatConfiguration(MicroServiceConfiguration microServiceConfiguration) {
        this.microServiceConfiguration = microServiceConfiguration;
        httpPort = this.microServiceConfiguration.getExportHttpPort();
        httpsPort = this.microServiceConfiguration.getExportHttpsPort();
        ajpPort = this.microServiceConfiguration.getExportAjpPort();
    }

    /**
     * This is an inner non-static class so that customize can reach the enclosing instance's
     * httpPort.
     */
    @Configuration
    public class CustomContainer implements  WebServerFactoryCustomizer<ConfigurableServletWebServerFactory> {
        @Override
        public void customize(ConfigurableServletWebServerFactory factory) {
            factory.setPort(TomcatConfiguration.this.httpPort);
        }
    }

    @Bean
    public ServletWebServerFactory servletHTTPContainer() {
        TomcatServletWebServerFactory tomcat = new TomcatServletWebServerFactory();
        // The AJP connector runs alongside the default HTTP connector that Tomcat creates itself.
        tomcat.addAdditionalTomcatConnectors( new Connector[]{ microServiceConfiguration.createAjpConnector(ajpPort) } );
        return tomcat;
    }


    @Bean
    public MessageSource messageSource() {
        ReloadableResourceBundleMessageSource messageSource = new ReloadableResourceBundleMessageSource();
        // Bundles resolve per locale from the classpath, for example
        // locale/messages_de.properties, with a fallback to locale/messages.properties.
        messageSource.setBasename("classpath:locale/messages");
        messageSource.setCacheSeconds(10); //reload messages every 10 seconds
        return messageSource;
    }

}
