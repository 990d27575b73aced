package at.letto.tools.html;

/** Ausgabeart eines geparsten HTML-Texts. */
public enum HTMLMODE {
    /**
     * The only constant: ordinal 0.
     */
    GUI
}
