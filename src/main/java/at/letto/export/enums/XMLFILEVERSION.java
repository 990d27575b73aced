package at.letto.export.enums;

/** Versionen der XML-Dateiformate; toString() ist die Versionsnummer im mode-Attribut. */
public enum XMLFILEVERSION {
    MOODLE_V2("20"), MOODLE_V2_SQL("21"), LETTO_XML_V1("101");

    private final String version;

    XMLFILEVERSION(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // Gives "101" for LETTO_XML_V1. valueOf still expects the constant name.
        return version;
    }
}
