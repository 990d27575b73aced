package at.letto.data.dto.beurteilung;

import java.util.ArrayList;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Beurteilungskatalog: die Einträge, nach denen beurteilt wird. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AlleBeurteilungenDTO {

    /** ID des Katalogs */
    private int id;

    /** Name des Katalogs */
    private String name;

    /** Einträge des Katalogs */
    private List<Eintrag> eintraege = new ArrayList<>();

    /** Ein Eintrag des Katalogs: eine Beurteilungsart mit ihrer Gewichtung. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Eintrag {
        /**
         * The class is static, so Jackson can create it through the no-args constructor without an
         * outer instance.
         */
        private int id;
        private String name;
        private double gewichtung;
    }
}
