/*
 * Checks the service's public and login-protected info endpoints over HTTP, along with the
 * connectors of the embedded Tomcat. Requests without credentials or with a wrong password must
 * get 401. Requests through the authenticated client get the info DTOs.
 */
package at.letto.exportservice;

import static org.assertj.core.api.Assertions.assertThat;

import at.letto.dto.ServiceInfoDTO;
import at.letto.export.dto.api.InfoResultDto;
import at.letto.service.microservice.AdminInfoDto;

import java.util.Arrays;

import org.apache.catalina.connector.Connector;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.http.HttpStatus;

/** Start, login and the info pages. */
class InfoTest extends ServiceTest {

    /**
     * Gives access to the running embedded web server so its Tomcat connectors can be listed.
     */
    @Autowired private ServletWebServerApplicationContext context;

    @Test
    void infoNeedsLoginAndListsTheClasses() {
        // Both a missing login and a wrong password are rejected with 401.
        assertThat(rest.getForEntity("/export/auth/user/info", String.class).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(rest.withBasicAuth("user", "wrong").getForEntity("/export/auth/user/info", String.class).getStatusCode())
                .isEqualTo(HttpStatus.UNAUTHORIZED);
        InfoResultDto info = user().getForObject("/export/auth/user/info", InfoResultDto.class);
        assertThat(info.getVersion()).isEqualTo("1.0");
        // The service lists the category and question DTO classes it can export, and it accepts
        // exactly the same classes for import.
        assertThat(info.getExportClasses()).contains("at.letto.export.dto.category.ExportCategoryV1", "at.letto.export.dto.questions.ExportQuestionV1");
        assertThat(info.getImportClasses()).isEqualTo(info.getExportClasses());
    }

    @Test
    void infoPageAndAdminInfo() {
        // The general info page answers without any login.
        ServiceInfoDTO info = rest.getForObject("/export/info", ServiceInfoDTO.class);
        assertThat(info.getServiceName()).isEqualTo("exportservice");
        assertThat(info.getAuthor()).isEqualTo("Max Mustermann");
        assertThat(rest.getForEntity("/export/auth/user/admininfo", String.class).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        AdminInfoDto admin = user().getForObject("/export/auth/user/admininfo", AdminInfoDto.class);
        // the tests configure port 0 (random) for HTTP and AJP
        assertThat(new int[]{admin.getHttpPort(), admin.getHttpsPort(), admin.getAjpPort()}).containsExactly(0, 8097, 0);
        // Casts to TomcatWebServer to reach the connector list; one connector must speak AJP/1.3
        // next to HTTP.
        Connector[] connectors = ((TomcatWebServer) context.getWebServer()).getTomcat().getService().findConnectors();
        assertThat(Arrays.stream(connectors).map(Connector::getProtocol)).contains("AJP/1.3");
    }
}
