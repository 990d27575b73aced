package at.letto.exportservice.service;

import at.letto.service.base.BaseImageService;
import at.letto.tools.Cmd;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Service für alle Bilder
 *
 * Default-Service für images (base) und für alle uploads (mediathek, exercise, flashcard, task)
 *
 * Service für alle photos (jeweils für jede Schule einer)
 *
 * Service für alle Plug-In bilder 'plugins', jeweils für jede Schule
 */

@Service
public class LocalImageService {

    public String hostUrl = "";
    private BaseImageService images  = null;
    private HashMap<String, BaseImageService> photos = new HashMap<String, BaseImageService>();
    private HashMap<String, BaseImageService> plugins = new HashMap<String, BaseImageService>();


    public LocalImageService() {
    }

    /**
     * Must run before images() is used. Until then, images() returns null and hostUrl is empty.
     */
    public void init(String servername) {
        hostUrl = "https://"+servername;
        LOGGER.info("Start Image-Service (servername="+servername+", Url: " + hostUrl + "/images)");
        try {
            images = new BaseImageService( "/opt/letto/docker/storage/images", hostUrl + "/images", true );
            images.setAbsUrlPath("https://"+servername+"/images/");
        } catch (Exception ex) {
            LOGGER.error("Cannot initialize BaseImageService!");
        }
    }

    static final Logger LOGGER = LoggerFactory.getLogger(LocalImageService.class);

    public BaseImageService images() {
        return images;
    }

    /**
     * The cache is a plain HashMap, so the lookups are synchronized. A failed construction returns
     * null and is not cached, so the next call retries.
     */
    public synchronized BaseImageService photos(String school) {
        if (photos.containsKey(school) && (photos.get(school)!=null)) return photos.get(school);
        try {
            BaseImageService imageService = new BaseImageService( "/opt/letto/docker/storage/photos/"+school, hostUrl + "/photos/"+school, true );
            photos.put(school, imageService);
            return imageService;
        } catch (Exception ex) {
            LOGGER.error("Cannot initialize PluginImageService for school "+school+"!");
            return null;
        }
    }

    public synchronized BaseImageService plugins(String school) {
        if (plugins.containsKey(school) && (plugins.get(school)!=null)) return plugins.get(school);
        try {
            BaseImageService imageService = new BaseImageService( "/opt/letto/docker/storage/plugins/"+school, hostUrl + "/plugins/"+school, true );
            plugins.put(school, imageService);
            return imageService;
        } catch (Exception ex) {
            LOGGER.error("Cannot initialize PluginImageService for school "+school+"!");
            return null;
        }
    }

    /**
     * Erzeugt aus einem svg eine Bilddatei vom Typ jpg bzw. jpeg.
     *
     * @param src Pfad des SVG-Files
     * @param dst Pfad des JPG-Ausgangsfiles
     * @return der Pfad, wo das JPG-File abgespeichert werden konnte
     */
    public String svgtojpg(String src, String dst) {
        JPEGTranscoder t = new JPEGTranscoder();
        // Output quality 0.8 and width 600 px; the height follows the SVG's aspect ratio.
        t.addTranscodingHint(JPEGTranscoder.KEY_QUALITY, Float.valueOf(.8f));
        t.addTranscodingHint(JPEGTranscoder.KEY_WIDTH, Float.valueOf(600));
        String svgURI;
        try {
            svgURI = new File(src).toURL().toString();
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
            System.out.println("URL konnte nicht erstellt werden!");
            // Every failure returns "" instead of throwing, so callers must test for an empty
            // result.
            return "";
        }
        TranscoderInput input = new TranscoderInput(svgURI);
        OutputStream ostream;
        try {
            // If transcoding fails, the stream is closed and the partly written dst is deleted.
            ostream = new FileOutputStream(dst);
        } catch (FileNotFoundException e) {
            System.out.println("Datei nicht gefunden!");
            return "";
        }
        TranscoderOutput output = new TranscoderOutput(ostream);
        try {
            t.transcode(input, output);
        } catch (TranscoderException e) {
            e.printStackTrace();
            System.out.println("Transcodefehler");
            try { ostream.close(); } catch (IOException ignored) { }
            new File(dst).delete();
            return "";
        }
        try {
            ostream.flush();
            ostream.close();
            return dst;
        } catch (IOException e) {
            System.out.println("File-write-Fehler");
            return "";
        }
    }

    /**
     * Erzeugt aus einem jpeg, png, jpg, gif, tif eine Bilddatei vom Typ jpg bzw. jpeg.
     *
     * @param src Pfad des Bild-Files
     * @param dst Pfad des JPG-Ausgangsfiles
     * @return der Pfad, wo das JPG-File abgespeichert werden konnte
     */
    public static String pngtojpg(String src, String dst) {
        BufferedImage bufferedImage = null;
        try {
            // ImageIO.read returns null for formats it cannot decode; that gives an empty result.
            bufferedImage = ImageIO.read(new File(src));
            if (bufferedImage == null) return "";
            BufferedImage newBufferedImage = new BufferedImage(bufferedImage.getWidth(),
                    bufferedImage.getHeight(), BufferedImage.TYPE_INT_RGB);
            // Drawn onto white with no alpha channel, because JPEG cannot store transparency.
            // Transparent pixels turn white.
            newBufferedImage.createGraphics().drawImage(bufferedImage, 0, 0, Color.WHITE, null);
            ImageIO.write(newBufferedImage, "jpg", new File(dst));
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return dst;
    }


    public static String tiftojpg(String src, String dst) {
        return pngtojpg( src, dst);
    }

    public static String giftojpg(String src, String dst) {
        return pngtojpg( src, dst);
    }

    /**
     * konvertiert eine pdf-Seite in ein JPG
     * @param page die Seitenzahl der Seite
     * @param src Pfad des PDF-Files
     * @param dst Pfad des JPG-Ausgangsfiles
     * @return der Pfad, wo das JPG-File abgespeichert wurde
     */
    public static String pdftojpg(int page, String src, String dst) {
        return Cmd.pdftojpg(page, src, dst);
    }

}
