/*
 * Registers one RestTemplate with default settings as a Spring bean, so components can inject a
 * shared HTTP client.
 */
package at.letto.exportservice.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RestTemplateConfiguration {

    @Bean
    public RestTemplate restTemplate(){
        return new RestTemplate();
    }
}
