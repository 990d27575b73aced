package at.letto.tools.rest;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Meldung einer REST-Antwort
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MsgDto {

    /** true, wenn der Aufruf gelungen ist */
    private boolean ok = false;

    /** Text der Meldung */
    private String meldung = "";

    @Override
    public String toString() {
        // This replaces the Lombok toString, so concatenation shows only the text, without the ok
        // flag.
        return meldung;
    }
}
