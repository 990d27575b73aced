package at.letto.export.dto.questions;

import at.letto.export.dto.FileTransferDto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Eine Datei (meist ein Bild) eines Textes mit den Angaben für ihr img-Tag.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExportLettoFileV1 implements Cloneable {

    protected long id;
    protected FileTransferDto file;
    /** Dateiendung ohne Punkt, z.B. png */
    protected String extension = "";
    /** Breite in Prozent, bei breite "Pixel" in Pixel */
    protected int tagWidth;
    /** Name einer Breite-Konstante */
    protected String breite = "Prozent";
    protected int tagHeight;
    protected String tagAlt = "";
    protected String tagTitle = "";
    protected String tagStyle = "";
    /** Dateiname mit Endung, z.B. bild.png */
    protected String filename = "";

    /** Unabhängige Kopie, auch der FileTransferDto. */
    @Override
    public ExportLettoFileV1 clone() {
        try {
            // super.clone copies fields shallowly. Strings need no copy, and file is the only
            // mutable reference, so it gets its own clone.
            ExportLettoFileV1 c = (ExportLettoFileV1) super.clone();
            if (file != null) c.file = file.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because this class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }

    /** Setzt den Dateinamen und die Endung (Text nach dem letzten Punkt) aus einem vollen Dateinamen. */
    public void replaceFilenameAndExtension(String fullName) {
        filename = fullName;
        // Example: "bild.tar.gz" gives extension "gz", and "bild" gives "". In both cases filename
        // keeps the full name. fullName must not be null.
        int p = fullName.lastIndexOf('.');
        extension = p < 0 ? "" : fullName.substring(p + 1);
    }
}
