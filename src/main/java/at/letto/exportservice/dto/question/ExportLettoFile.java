/*
 * Wraps an exported file record as a LettoFile and builds output fragments from its tag fields: a
 * LaTeX width option, an attribute string for img tags, and media or download markup. Every tag
 * and path value passes through escapeAttribute before it goes into quoted HTML. Content comes as
 * Base64 from the file object, with a fallback to loading it from the file path.
 */
package at.letto.exportservice.dto.question;

import at.letto.export.dto.questions.ExportLettoFileV1;
import at.letto.globalinterfaces.LettoFile;
import at.letto.tools.ImageMethods;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class ExportLettoFile extends ExportLettoFileV1 implements LettoFile {

    public ExportLettoFile(ExportLettoFileV1 fileV1) {
        // Copies each field of the given record through its getters into the superclass
        // constructor, so the argument must not be null.
        super(fileV1.getId(),fileV1.getFile(),fileV1.getExtension(),fileV1.getTagWidth(),fileV1.getBreite(),fileV1.getTagHeight(),fileV1.getTagAlt(),fileV1.getTagTitle(),fileV1.getTagStyle(),fileV1.getFilename());
    }


    @Override
    public String getImgSizeTex() {
        // tagWidth is a percentage here; zero means unset and gives a fixed 100mm width.
        if ( tagWidth == 0 )
            return "[width=100mm]";
        String w;
        // Example: tagWidth 50 gives sz 0.5 and "[width=0.5\textwidth]"; values above 99 become
        // the full text width and values below 1 are clamped to 0.01.
        double sz = tagWidth / 100.0;
        if ( sz > 0.99 ) {
            w = "\\textwidth";
        } else if ( sz < 0.01 ) {
            w = "0.01\\textwidth";
        } else {
            w = sz + "\\textwidth";
        }
        return "[width=" + w + "]";
    }

    @Override
    public String getTmpFile() {
        return "";
    }

    @Override
    public String getImgTag() {
        // Begins with a space and adds one after each attribute so the result can be spliced into
        // an img tag; with nothing set it is a single space.
        String ret=" ";
        if ( tagWidth > 0 ) ret += "width=\""+tagWidth+"%\" ";
        if ( tagAlt.length() > 0 ) ret += "alt=\""+escapeAttribute(tagAlt)+"\" ";
        if ( tagTitle.length() > 0 ) ret += "title=\""+escapeAttribute(tagTitle)+"\" ";
        if ( tagStyle.length() > 0 ) ret += "style=\""+escapeAttribute(tagStyle)+"\" ";
        return ret;
    }

    private static String escapeAttribute(String value) {
        // String.valueOf turns a null argument into the text "null" instead of failing.
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Both quote characters are escaped because the media markup below uses single-quoted
            // attributes and the link uses double quotes.
            switch (c) {
                case '&':  sb.append("&amp;"); break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                case '<':  sb.append("&lt;"); break;
                case '>':  sb.append("&gt;"); break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String getImageWeb(boolean dblClick) {
        return null;
    }

    @Override
    public String getWebPath() {
        return file.getUrl();
    }

    public String getInhalt() {
        String base64 = file.getBase64Content();
        // Empty or missing Base64 content falls back to reading the file; an empty string is
        // returned if that also yields null.
        if ( base64==null || base64.length()==0 ) base64 = ImageMethods.loadFileAsBase64(file.getFile());
        if ( base64==null ) base64="";
        return base64;
    }

    public String getLinkWeb (int nr,String attribs) {
        String webPath = getWebPath();
        // Extensions are matched by substring in this order, so the first matching token wins;
        // media markup is only produced when a web path exists.
        if ( getExtension().contains("mp4") && !webPath.isEmpty() ) {
            return " <video width='320' height='240' controls> " +
                    " <source src='"+escapeAttribute(webPath)+"' type='video/mp4'></video> ";
        } else if ( getExtension().contains("ogg") && !webPath.isEmpty() ) {
            return " <video width='320' height='240' controls> " +
                    " <source src='"+escapeAttribute(webPath)+"' type='video/ogg'></video> ";
        } else if ( getExtension().contains("mp3") && !webPath.isEmpty() ) {
            return " <audio controls src='"+escapeAttribute(webPath)+"' type='audio/mp3' />";
        } else if ( getExtension().contains("m4a") && !webPath.isEmpty() ) {
            return " <audio controls src='"+escapeAttribute(webPath)+"' type='audio/mp4' />";
        } else {
            // Without a web path, the link opens the document by number; attribs, escaped, is the
            // link text and also the download name.
            return webPath.isEmpty() ?
                    "<a href=\"#\" onclick=\"openDocument(" + nr + ");\">" + escapeAttribute(attribs) + "</a>" :
                    "<a href=\""+escapeAttribute(webPath)+"\" target=\"_blank\" download=\""+escapeAttribute(attribs)+"\">"+escapeAttribute(attribs)+"</a>";
        }
    }
}
