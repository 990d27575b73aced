package at.letto.restclient.endpoint;

import at.letto.dto.ServiceInfoDTO;
import at.letto.service.microservice.AdminInfoDto;

import org.springframework.context.ApplicationContext;

import java.util.jar.Manifest;

/** Schnittstelle, über die ein Service seine Daten in die Info-Seite einträgt. */
public interface InfoControllerInterface {

    /**
     * One overload fills the general service info for the info page, the other the admin info with
     * the ports.
     */
    void setInfo(ServiceInfoDTO serviceInfoDTO, boolean admin);

    void setInfo(AdminInfoDto adminInfoDto);

    ApplicationContext getContext();

    Manifest getManifest();

    Class getMainClass();

}
