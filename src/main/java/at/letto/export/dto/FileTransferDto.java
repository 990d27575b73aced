package at.letto.export.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.File;
import java.nio.file.Path;

/**
 * Eine übertragene Datei: lokale Datei, Pfad im Storage, URL oder Inhalt (Text oder Base64).
 */
@Data
@NoArgsConstructor
public class FileTransferDto implements Cloneable {

    /** Wurzel des Storage, auf die sich filePath bezieht */
    public static final String STORAGE_ROOT = "/opt/letto/docker/storage";

    private File file;
    private String filename;
    /** Pfad relativ zu STORAGE_ROOT mit führendem '/', z.B. /export/export/x/data.lto */
    private String filePath = "";
    private String url = "";
    private String base64Content;
    private String content;

    /** Beschreibt eine lokale Datei; filePath ist leer, wenn sie nicht im Storage liegt. */
    public static FileTransferDto generate(File file) {
        // A null file throws a NullPointerException at getName().
        FileTransferDto dto = new FileTransferDto();
        dto.file = file;
        dto.filename = file.getName();
        Path root = Path.of(STORAGE_ROOT);
        // The path is made absolute and normalized, so relative paths and ".." segments compare
        // correctly with the root. Symlinks are not resolved.
        Path path = file.getAbsoluteFile().toPath().normalize();
        if (path.startsWith(root) && !path.equals(root))
            dto.filePath = "/" + root.relativize(path).toString().replace(File.separatorChar, '/');
        return dto;
    }

    /** Kopie; alle Felder sind unveränderlich, daher ist sie unabhängig. */
    @Override
    public FileTransferDto clone() {
        try {
            // This is a shallow copy: the File and String references are shared.
            return (FileTransferDto) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
