package at.letto.edit.restclient;

import at.letto.data.dto.beurteilung.AlleBeurteilungenDTO;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.data.restclient.RestClient;
import at.letto.edit.dto.testresult.TestResultsDto;
import at.letto.tools.enums.Semestrierung;
import at.letto.tools.rest.DtoAndMsg;
import com.fasterxml.jackson.core.type.TypeReference;

/** REST-Client des Edit-Service; jeder Aufruf schickt das Token des Benutzers als Parameter token mit. */
public class EditService {

    /** Tests */
    public final Tests tests;
    /** Beurteilungen */
    public final Beurteilung beurteilung;

    public EditService(String url) {
        // There is no Basic auth and no default parameter; each call has to pass the token itself.
        RestClient c = new RestClient(url, null, null, false);
        tests = new Tests(c);
        beurteilung = new Beurteilung(c);
    }

    /** Tests: {url}/api/tests/... */
    public static class Tests {
        private final RestClient c;
        Tests(RestClient c) { this.c = c; }

        /** Inhalt (Gruppen, Bereiche, Fragen) des Tests idTest */
        public DtoAndMsg<TestInhaltDto> loadTestInhalt(int idTest, String token) {
            // The token travels in the query string.
            return c.call(new TypeReference<>() {}, null, "tests/loadTestInhalt", "idTest", idTest, "token", token);
        }

        /** Ergebnisse eines Testinhalts; die drei Schalter werden an den Edit-Service durchgereicht */
        public DtoAndMsg<TestResultsDto> loadTestResults(int idTestInhalt, boolean option1, boolean option2, boolean option3, String token) {
            // The booleans are sent as "true" or "false" through toString().
            return c.call(new TypeReference<>() {}, null, "tests/loadTestResults", "idTestInhalt", idTestInhalt,
                    "option1", option1, "option2", option2, "option3", option3, "token", token);
        }
    }

    /** Beurteilungen: {url}/api/beurteilung/... */
    public static class Beurteilung {
        private final RestClient c;
        Beurteilung(RestClient c) { this.c = c; }

        /** Beurteilungskatalog id; option und filter werden an den Edit-Service durchgereicht */
        public DtoAndMsg<AlleBeurteilungenDTO> loadBeurteilungen(int id, boolean option, Semestrierung semestrierung, String filter, String token) {
            // semestrierung is sent through its toString(); null sends an empty value.
            return c.call(new TypeReference<>() {}, null, "beurteilung/loadBeurteilungen", "id", id, "option", option,
                    "semestrierung", semestrierung, "filter", filter, "token", token);
        }
    }
}
