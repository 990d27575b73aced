package at.letto.export.endpoints;

/** Kennzeichnet die Endpunkte des Export-Service bei der Sicherheitskonfiguration. */
public class ExportEndpoint {
}
