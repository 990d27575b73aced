/*
 * Sets up HTTP Basic security for the service. Requests whose URI contains "/auth/user/" need role
 * USER, and every other request is permitted. The single account 'user' is rebuilt on each login
 * from the configuration that init stores, so every login fails until init has run.
 */
package at.letto.basespringboot.security;

import at.letto.basespringboot.config.BaseMicroServiceConfiguration;
import at.letto.export.endpoints.ExportEndpoint;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.SecurityFilterChain;

/** HTTP-Basic-Absicherung: Pfade mit /auth/user/ nur für den Benutzer 'user', alle anderen offen. */
@Configuration
@EnableWebSecurity
public class WebSecurityConfig {

    /** Konfiguration mit dem Passwort, gesetzt durch init */
    private volatile BaseMicroServiceConfiguration configuration;

    /** übergibt die Konfiguration (aus MicroServiceConfiguration @PostConstruct) */
    public void init(BaseMicroServiceConfiguration configuration, ExportEndpoint endpoint) {
        // The field is volatile so that request threads see the configuration once it has been
        // set.
        this.configuration = configuration;
    }

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        // With sessions stateless, credentials must be sent with every request. The contains check
        // matches the fragment anywhere in the URI, for example /export/auth/user/admininfo.
        http.csrf(csrf -> csrf.disable())
            .sessionManagement(s -> s.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
            .authorizeHttpRequests(auth -> auth
                .requestMatchers(request -> request.getRequestURI().contains("/auth/user/")).hasRole("USER")
                .anyRequest().permitAll())
            .httpBasic(Customizer.withDefaults());
        return http.build();
    }

    /** der einzige Benutzer 'user'; das Passwort wird bei jeder Anmeldung aus der Konfiguration gelesen */
    @Bean
    public UserDetailsService userDetailsService() {
        return username -> {
            // Any name other than 'user', or any lookup before init, is treated as an unknown
            // user.
            if (!"user".equals(username) || configuration == null) throw new UsernameNotFoundException(username);
            // The "{noop}" prefix makes Spring's delegating encoder compare the password as plain
            // text.
            return User.withUsername("user").password("{noop}" + configuration.getUserUserPassword()).roles("USER").build();
        };
    }

}
