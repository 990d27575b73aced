package at.letto.basespringboot.controller;

import at.letto.dto.ServiceInfoDTO;
import at.letto.restclient.endpoint.InfoControllerInterface;
import at.letto.service.microservice.AdminInfoDto;

import lombok.Setter;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/** Info-Seite des Service: offene Service-Info und Admin-Info hinter dem Login. */
@RestController
public class BaseInfoController {

    /** die Implementierung des Service, die die Daten einträgt */
    @Setter private InfoControllerInterface infoControllerInterface;

    /** Name und Autor des Service */
    @GetMapping("/export/info")
    public ServiceInfoDTO info() {
        ServiceInfoDTO dto = new ServiceInfoDTO();
        // With no implementation set, an empty DTO is returned instead of an error.
        if (infoControllerInterface != null) infoControllerInterface.setInfo(dto, false);
        return dto;
    }

    /** die Ports des Service (nur mit Login) */
    @GetMapping("/export/auth/user/admininfo")
    public AdminInfoDto adminInfo() {
        AdminInfoDto dto = new AdminInfoDto();
        if (infoControllerInterface != null) infoControllerInterface.setInfo(dto);
        return dto;
    }

}
