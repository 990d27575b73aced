package at.letto.service.base;

import at.letto.tools.ImageMethods;
import lombok.Getter;
import lombok.Setter;

import javax.imageio.ImageIO;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Bildspeicher in einem Ordner: Dateien heißen md5-des-Inhalts.extension und sind über eine URL erreichbar. */
public class BaseImageService {

    private final File baseDir;

    /** URL-Präfix für getAbsURL */
    @Getter @Setter
    private String absUrlPath;

    /** Bildspeicher im Ordner basePath; createDir legt den Ordner an. */
    public BaseImageService(String basePath, String baseUrl, boolean createDir) {
        this.baseDir = new File(basePath);
        this.absUrlPath = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        if (createDir) baseDir.mkdirs();
    }

    /** Datei im Speicher (nur der Name von filename zählt). */
    public File getLocalFile(String filename) {
        // Only the last path part counts: "x/y/a.png" maps to baseDir/a.png.
        return new File(baseDir, new File(filename).getName());
    }

    public boolean existImage(String filename) {
        return getLocalFile(filename).isFile();
    }

    /** Größe des Bildes, null wenn es nicht lesbar ist. */
    public Dimension getImageSize(String filename) {
        try {
            BufferedImage img = ImageIO.read(getLocalFile(filename));
            return img == null ? null : new Dimension(img.getWidth(), img.getHeight());
        } catch (IOException e) {
            return null;
        }
    }

    /** Inhalt als Base64, null wenn nicht lesbar. */
    public String loadImageBase64(String filename) {
        return ImageMethods.loadFileAsBase64(getLocalFile(filename));
    }

    /** Kleingeschriebene Endung ohne Punkt, "" wenn keine. */
    public String getExtension(String filename) {
        if (filename == null) return "";
        String name = filename.replaceAll("[?#].*$", "").replaceAll(".*[/\\\\]", "");
        int i = name.lastIndexOf('.');
        return i < 0 ? "" : name.substring(i + 1).toLowerCase();
    }

    public String getAbsURL(String filename) {
        return absUrlPath + filename;
    }

    /** Speichert ein Base64-Bild; Antwort der Dateiname im Speicher oder "" bei einem Fehler. */
    public String saveBase64Image(String base64, String extension) {
        byte[] data = ImageMethods.decodeBase64(base64);
        // A null or empty decode result stores nothing and returns "".
        return data == null || data.length == 0 ? "" : save(data, extension);
    }

    /** Lädt ein Bild von der URL in den Speicher; Antwort der Dateiname oder "" bei einem Fehler. */
    public String saveURLImage(String url) {
        try {
            URLConnection con = URI.create(url).toURL().openConnection();
            // The timeouts bound how long a slow server can block the caller: 30 s to connect and
            // 60 s per read.
            con.setConnectTimeout(30000);
            con.setReadTimeout(60000);
            try (InputStream in = con.getInputStream()) {
                // The extension comes from the URL path, not the content type. A URL without one
                // gives a stored name without an extension.
                return save(in.readAllBytes(), getExtension(url));
            }
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

    private String save(byte[] data, String extension) {
        try {
            // The file is named after the MD5 of its content, so saving the same bytes twice
            // yields one file and the same name.
            String name = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data))
                    + (extension == null || extension.isEmpty() ? "" : "." + extension);
            File f = getLocalFile(name);
            // A file with this name already holds the same content, so it is not written again.
            if (!f.isFile()) {
                // The folder is created here too, in case the constructor ran with createDir
                // false.
                baseDir.mkdirs();
                Files.write(f.toPath(), data);
            }
            return name;
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }
}
