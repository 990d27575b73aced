package at.letto.data.dto.beurteilung;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Beurteilung eines Schülers in einer Lehrer-Klasse. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class KlassenBeurteilungDTO {

    /** ID der Beurteilung */
    private int id;

    /** ID der Lehrer-Klasse */
    private int idLehrerKlasse;

    /** Name des Schülers */
    private String schueler;

    /** Note */
    private String note;
}
