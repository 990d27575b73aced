/*
 * Plugs export-service details into the shared base info controller. After injection it registers
 * itself there. The base controller then calls back to fill service and admin info and to obtain
 * the application context, manifest and main class.
 */
package at.letto.exportservice.controller;

import at.letto.basespringboot.controller.BaseInfoController;
import at.letto.dto.ServiceInfoDTO;
import at.letto.exportservice.ExportserviceApplication;
import at.letto.exportservice.config.TomcatConfiguration;
import at.letto.restclient.endpoint.InfoControllerInterface;
import at.letto.service.microservice.AdminInfoDto;

import jakarta.annotation.PostConstruct;

import java.util.jar.Manifest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/** Die InfoControllerInterface benötigt der InfoController der Basis-Konfiguration, um
 * die fachspezifischen Aktionen und Daten in das Info-Fenster  einzubinden!
 */
@Service
public class InfoControllerImplementation implements InfoControllerInterface {

    @Autowired private BaseInfoController infoController;
    @Autowired private TomcatConfiguration tomcatConfiguration;

    @PostConstruct
    private void init() {
        // Registration happens in PostConstruct because the injected controller field is set only
        // after construction.
        infoController.setInfoControllerInterface(this);
    }


    /** Diese Methoden müssen implementiert werde! */

    @Override
    public void setInfo(ServiceInfoDTO serviceInfoDTO, boolean admin) {
        // The admin flag is ignored, so every caller gets the same name and author.
        serviceInfoDTO.setServiceName("exportservice");
        serviceInfoDTO.setAuthor("Max Mustermann");
    }

    @Override
    public void setInfo(AdminInfoDto adminInfoDto) {
        // The ports come from the Tomcat configuration, which copied them from the microservice
        // configuration at startup.
        adminInfoDto.setHttpPort(tomcatConfiguration.getHttpPort());
        adminInfoDto.setHttpsPort(tomcatConfiguration.getHttpsPort());
        adminInfoDto.setAjpPort(tomcatConfiguration.getAjpPort());
    }

    @Override
    public ApplicationContext getContext() {
        // This returns static fields held by the application class rather than injected beans.
        return ExportserviceApplication.context;
    }

    @Override
    public Manifest getManifest() {
        return ExportserviceApplication.manifest;
    }

    @Override
    public Class getMainClass() {
        return ExportserviceApplication.class;
    }

}
