package at.letto.tools.enums;

/** Symbol eines Fragen-Kommentars; BLOCKED-Fragen werden nicht exportiert. */
public enum IconType {
    /**
     * Only BLOCKED carries the export rule stated above.
     */
    PROCESSING, BLOCKED
}
