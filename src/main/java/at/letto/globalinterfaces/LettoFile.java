package at.letto.globalinterfaces;

/** Eine Datei (meist ein Bild) in einem Fragentext, mit ihren Darstellungen für Web und TeX. */
public interface LettoFile {

    /** Größenangabe für \includegraphics */
    String getImgSizeTex();

    /** Pfad einer temporären Kopie */
    String getTmpFile();

    /** Attribute für das img-Tag */
    String getImgTag();

    /** HTML für die Anzeige im Web */
    String getImageWeb(boolean dblClick);

    /** URL der Datei */
    String getWebPath();
}
