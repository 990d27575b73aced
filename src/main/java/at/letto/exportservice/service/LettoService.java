/*
 * Spring component that hands out one lazily created REST image-service client, built from the
 * image-service URI, user, password, mode and temp directory in MicroServiceConfiguration.
 */
package at.letto.exportservice.service;

import at.letto.exportservice.config.MicroServiceConfiguration;
import at.letto.exportservice.config.TomcatConfiguration;
import at.letto.image.dto.ImageServiceDto;
import at.letto.image.restclient.RestImageService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LettoService {

    @Autowired
    TomcatConfiguration tomcatConfiguration;

    @Autowired
    MicroServiceConfiguration microServiceConfiguration;

    private RestImageService   imageService   = null;


    /**
     * synchronized, so concurrent first calls create only one client. If construction throws, the
     * field stays null, null is returned and the next call tries again; once created, the same
     * instance is always returned.
     */
    public synchronized RestImageService getImageService(){
        if (imageService ==null) {
            try {
                imageService =new RestImageService(microServiceConfiguration.getImageServiceUri(),
                        microServiceConfiguration.getImageServiceUser(),
                        microServiceConfiguration.getImageServicePassword(),
                        ImageServiceDto.SERVICEMODE.parse(microServiceConfiguration.getImageServiceMode()),
                    microServiceConfiguration.getImageServiceTempDir()
                    );
            }
            catch (Exception e){}
        }
        return imageService;
    }

}
