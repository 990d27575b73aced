package at.letto.data.restclient;

import at.letto.tools.JSON;
import at.letto.tools.rest.DtoAndMsg;
import com.fasterxml.jackson.core.type.TypeReference;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

/**
 * Kleiner JSON-REST-Client der Service-Clients: ruft {url}/api/{path} auf, GET ohne Body, sonst POST mit dem
 * Body als JSON; einfache Parameter stehen im Query-String, die Antwort ist ein DtoAndMsg.
 */
public class RestClient {

    /**
     * One client is shared by all instances. The connect timeout is 10 s and each request gets 2
     * min.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private final String url;
    private final String auth;
    private final Object[] defaultParams;

    /** true: bei HTTP 401/403 wird null geliefert, sonst DtoAndMsg.error */
    private final boolean nullWhenRefused;

    /**
     * @param url           Basis-URL des Service
     * @param user          Benutzer für HTTP Basic (leer: ohne Anmeldung)
     * @param password      Passwort für HTTP Basic
     * @param nullWhenRefused bei HTTP 401/403 null liefern
     * @param defaultParams Parameter (Name, Wert, ...), die jede Anfrage mitschickt
     */
    public RestClient(String url, String user, String password, boolean nullWhenRefused, Object... defaultParams) {
        this.url = url == null ? "" : url.replaceAll("/+$", "");
        // null or empty user means no Authorization header. With a null password, "u" encodes as
        // "u:".
        this.auth = user == null || user.isEmpty() ? null : "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8));
        this.nullWhenRefused = nullWhenRefused;
        this.defaultParams = defaultParams;
    }

    /**
     * Ruft {url}/api/{path} auf; Fehler werden nicht geworfen, sondern als DtoAndMsg.error geliefert.
     * @param type   Typ der Antwort
     * @param body   Body der Anfrage (null: GET)
     * @param path   Pfad hinter /api/
     * @param params Query-Parameter: Name, Wert, Name, Wert, ...
     */
    public <T> DtoAndMsg<T> call(TypeReference<DtoAndMsg<T>> type, Object body, String path, Object... params) {
        try {
            StringBuilder q = new StringBuilder();
            // Default parameters come first. A name used in both is sent twice.
            addParams(q, defaultParams);
            addParams(q, params);
            // path is appended unencoded; only the parameter values are URL-encoded.
            HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(url + "/api/" + path + q))
                    .timeout(Duration.ofMinutes(2)).header("Accept", "application/json");
            if (auth != null) rb.header("Authorization", auth);
            if (body == null) rb.GET();
            else rb.header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(JSON.objToJson(body), StandardCharsets.UTF_8));
            HttpResponse<String> r = HTTP.send(rb.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // This check precedes the 2xx check, so with nullWhenRefused false a 401/403 becomes a
            // DtoAndMsg.error.
            if (nullWhenRefused && (r.statusCode() == 401 || r.statusCode() == 403)) return null;
            // Any status outside 200–299 is an error. HttpClient does not follow redirects by
            // default, so a 302 also ends up here.
            if (r.statusCode() / 100 != 2) return DtoAndMsg.error("HTTP " + r.statusCode() + " from " + url + "/api/" + path);
            return JSON.jsonToObj(r.body(), type);
        } catch (InterruptedException ex) {
            // The interrupt flag is set again so the caller can still see it.
            Thread.currentThread().interrupt();
            return DtoAndMsg.error("interrupted: " + url + "/api/" + path);
        } catch (Exception ex) {
            return DtoAndMsg.error(url + "/api/" + path + " failed: " + ex);
        }
    }

    private static void addParams(StringBuilder q, Object[] params) {
        // The values are read as pairs, and a trailing name without a value is ignored:
        // ("a",1,"b") gives "?a=1". Names are not encoded, and a null value gives "a=".
        for (int i = 0; i + 1 < params.length; i += 2) {
            q.append(q.length() == 0 ? "?" : "&").append(params[i]).append('=')
             .append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1].toString(), StandardCharsets.UTF_8));
        }
    }
}
