// Stand-in for the data, edit and question services of this system, for running and testing this service here.
// One HTTP server over one in-memory store loaded from a JSON data file (see ../../sample-data.json).
package stubs;

import at.letto.data.dto.beurteilung.AlleBeurteilungenDTO;
import at.letto.data.dto.beurteilung.KlassenBeurteilungDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.edit.dto.testresult.TestResultsDto;
import at.letto.export.dto.category.ExportCategoryV1;
import at.letto.export.dto.questions.ExportLettoFileV1;
import at.letto.export.dto.questions.ExportLettoTextV1;
import at.letto.export.dto.questions.ExportQuestionV1;
import at.letto.export.dto.tests.ExportTestV1;
import at.letto.export.lehrerKlasse.ExportLehrerKlasseV1;
import at.letto.exportservice.service.LocalImageService;
import at.letto.question.dto.importExport.CategoryExportToQuestionService;
import at.letto.tools.ImageMethods;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.tex.Tex;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import lombok.Data;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the data, edit and question services: answers the calls of RestLettoDataService, EditService and
 * QuestionRestService ({any prefix}/api/{group}/{method}) from one store and adds what is saved to it under new ids.
 * HTTP Basic is accepted but not checked; importQuestion/importCategory refuse every token but the stub's (401),
 * and importCategory refuses a category without a name.
 */
public class ServiceStub {

    /** The store: category trees with their questions, tests, results, answers, gradings, and what was imported. */
    @Data
    public static class Store {
        /** category trees (roots), each with its questions and sub-categories */
        private List<ExportCategoryV1> categories = new ArrayList<>();
        /** tests as a caller exports them, by test id */
        private Map<Integer, ExportTestV1> tests = new TreeMap<>();
        /** test contents, by test id */
        private Map<Integer, TestInhaltDto> testInhalte = new TreeMap<>();
        /** test results, by id of the test contents */
        private Map<Integer, TestResultsDto> testResults = new TreeMap<>();
        /** latest answer, by test detail id */
        private Map<Integer, TestAntwortDto> antworten = new TreeMap<>();
        /** grading catalogs, by catalog id */
        private Map<Integer, AlleBeurteilungenDTO> kataloge = new TreeMap<>();
        /** teacher-classes, by id */
        private Map<Integer, ExportLehrerKlasseV1> lehrerKlassen = new TreeMap<>();
        /** class gradings, by teacher-class id */
        private Map<Integer, List<KlassenBeurteilungDTO>> klassenBeurteilungen = new TreeMap<>();
        /** questions sent to the question service */
        private List<ExportQuestionV1> importedQuestions = new ArrayList<>();
        /** category trees sent to the question service */
        private List<CategoryExportToQuestionService> importedCategories = new ArrayList<>();
    }

    /** JSON as the clients read and write it; objects without className are read as the declared type */
    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .enable(MapperFeature.USE_BASE_TYPE_AS_DEFAULT_IMPL).build();

    private final Store store;
    private final String token;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    private ServiceStub(Store store, int port, String token) throws IOException {
        this.store = store;
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts the stand-in with the store from dataFile on port (0: a free port); token is the one importQuestion and importCategory accept. */
    public static ServiceStub start(Path dataFile, int port, String token) {
        try {
            return new ServiceStub(MAPPER.readValue(dataFile.toFile(), Store.class), port, token);
        } catch (IOException ex) {
            throw new IllegalStateException("cannot start stub: " + ex.getMessage(), ex);
        }
    }

    /** args: dataFile port token */
    public static void main(String[] args) {
        ServiceStub stub = start(Path.of(args[0]), Integer.parseInt(args[1]), args[2]);
        System.out.println("ServiceStub (data, edit, question) listening on " + stub.getUrl());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public Store getStore() {
        return store;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            String path = exchange.getRequestURI().getPath();
            String key = path.contains("/api/") ? path.substring(path.indexOf("/api/") + 5) : path;
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (store) {
                if (key.startsWith("import/") && !token.equals(q.get("token"))) {
                    status = 401;
                    answer = DtoAndMsg.error("token refused");
                } else {
                    answer = answer(key, q, body);
                }
            }
            if (answer == null) {
                status = 404;
                answer = DtoAndMsg.error("unknown path " + path);
            }
        } catch (Exception e) {
            status = 500;
            answer = DtoAndMsg.error("stub error: " + e);
        }
        byte[] out = MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** Answers one call; null for an unknown path. */
    private DtoAndMsg<?> answer(String key, Map<String, String> q, byte[] body) throws IOException {
        switch (key) {
            // data service
            case "export/loadCategoryQuestions": {
                ExportCategoryV1 c = category(num(q, "idCategory"));
                if (c == null) return DtoAndMsg.error("Kategorie " + q.get("idCategory") + " nicht gefunden");
                ExportCategoryV1 r = new ExportCategoryV1();
                r.setId(c.getId());
                r.setName(c.getName());
                r.getQuestions().addAll(c.getQuestions());
                return DtoAndMsg.ok(r);
            }
            case "export/loadQuestions": return found(question(num(q, "idQuestion")), "Frage " + q.get("idQuestion"));
            case "export/saveCategory": {
                // stores the category with its questions; the caller saves each sub-category by itself
                ExportCategoryV1 cat = MAPPER.readValue(body, ExportCategoryV1.class);
                int idParent = num(q, "idCategory");
                ExportCategoryV1 parent = category(idParent);
                if (idParent != 0 && parent == null) return DtoAndMsg.error("Kategorie " + idParent + " nicht gefunden");
                ExportCategoryV1 target = parent;
                if (parent == null || Boolean.parseBoolean(q.get("saveCategoryName"))) {
                    target = new ExportCategoryV1();
                    target.setId(nextId(true));
                    target.setName(cat.getName());
                    (parent == null ? store.getCategories() : parent.getCategories()).add(target);
                }
                for (ExportQuestionV1 question : cat.getQuestions()) {
                    question.setId(nextId(false));
                    target.getQuestions().add(question);
                }
                return DtoAndMsg.ok(target.getId());
            }
            case "export/saveQuestion": {
                ExportCategoryV1 c = category(num(q, "idCategory"));
                if (c == null) return DtoAndMsg.error("Kategorie " + q.get("idCategory") + " nicht gefunden");
                ExportQuestionV1 question = MAPPER.readValue(body, ExportQuestionV1.class);
                question.setId(nextId(false));
                c.getQuestions().add(question);
                return DtoAndMsg.ok(question.getId());
            }
            case "td/loadLastTestAntwort": return found(store.getAntworten().get(num(q, "idDetail")), "Antwort zu " + q.get("idDetail"));
            case "question/loadQuestion": {
                ExportQuestionV1 f = question(num(q, "idQuestion"));
                return found(f == null ? null : new QuestionDTO(f.getId(), f.getName(), f.getQuestionType(), f.getPunkte()),
                        "Frage " + q.get("idQuestion"));
            }
            case "beurteilung/loadKlassenBeurteilungen":
                return found(store.getKlassenBeurteilungen().get(num(q, "idLehrerKlasse")), "Lehrer-Klasse " + q.get("idLehrerKlasse"));
            // edit service
            case "tests/loadTestInhalt": return found(store.getTestInhalte().get(num(q, "idTest")), "Test " + q.get("idTest"));
            case "tests/loadTestResults": {
                int id = num(q, "idTestInhalt");
                TestResultsDto r = store.getTestResults().get(id);
                return DtoAndMsg.ok(r != null ? r : new TestResultsDto(id, new ArrayList<>()));  // no results yet
            }
            case "beurteilung/loadBeurteilungen": return found(store.getKataloge().get(num(q, "id")), "Katalog " + q.get("id"));
            // question service
            case "info/ping": return DtoAndMsg.ok("pong");
            case "import/importQuestion": {
                ExportQuestionV1 question = MAPPER.readValue(body, ExportQuestionV1.class);
                store.getImportedQuestions().add(question);
                System.out.println("ServiceStub: imported question " + question.getId() + " " + question.getName());
                return DtoAndMsg.ok("Question " + question.getName() + " imported");
            }
            case "import/importCategory": {
                CategoryExportToQuestionService c = MAPPER.readValue(body, CategoryExportToQuestionService.class);
                if (c.getName() == null || c.getName().isBlank()) return DtoAndMsg.error("Kategorie ohne Namen");
                store.getImportedCategories().add(c);
                System.out.println("ServiceStub: imported category tree " + MAPPER.writeValueAsString(c));
                return DtoAndMsg.ok("Category " + c.getName() + " imported");
            }
            case "tex/loadTexCode": {
                ExportQuestionV1 f = question(num(q, "idQuestion"));
                return f == null ? DtoAndMsg.error("Frage " + q.get("idQuestion") + " nicht gefunden") : DtoAndMsg.ok(texCode(f, q.get("mode")));
            }
            default: return null;
        }
    }

    /**
     * TeX of a question as the question service gives it: its name and question text (in modes other than question
     * and student all its texts), each base64 image of a printed text as %@@IMAGE@@name=base64 plus \includegraphics;
     * svg, gif and tif images as jpg.
     */
    static String texCode(ExportQuestionV1 q, String mode) throws IOException {
        StringBuilder sb = new StringBuilder(Tex.stringToTex(q.getName())).append("\n\n");
        boolean allTexts = !"question".equals(mode) && !"student".equals(mode);
        List<ExportLettoTextV1> texte = q.getLettoTexte();
        for (int i = 0; i < texte.size() && (i == 0 || allTexts); i++) {
            sb.append(Tex.stringToTex(texte.get(i).getText(), true)).append("\n\n");
            int nr = 0;
            for (ExportLettoFileV1 f : texte.get(i).getFiles()) {
                String b64 = f.getFile() == null ? null : f.getFile().getBase64Content();
                nr++;
                if (b64 == null || b64.isBlank()) continue;
                String fn = new File(f.getFilename()).getName();
                if (fn.isEmpty()) fn = "bild" + q.getId() + "-" + i + "-" + nr;
                if (!fn.contains(".")) fn += "." + f.getExtension();
                String ext = fn.substring(fn.lastIndexOf('.') + 1).toLowerCase();
                if (List.of("svg", "gif", "tif").contains(ext)) {  // pdflatex includes none of them
                    b64 = toJpg(b64, ext);
                    fn = fn.substring(0, fn.lastIndexOf('.')) + ".jpg";
                }
                sb.append("%@@IMAGE@@").append(fn).append('=').append(b64.replaceAll("\\s", "")).append('\n')
                  .append("\\includegraphics[width=0.4\\linewidth]{img/").append(fn).append("}\n\n");
            }
        }
        return sb.toString();
    }

    /** the base64 svg, gif or tif image as base64 jpg, converted by the service's own LocalImageService */
    private static String toJpg(String b64, String ext) throws IOException {
        Path dir = Files.createTempDirectory("stubimg");
        String src = dir.resolve("bild." + ext).toString(), dst = dir.resolve("bild.jpg").toString();
        try {
            ImageMethods.saveBase64Image(b64, new File(src));
            switch (ext) {
                case "svg": new LocalImageService().svgtojpg(src, dst); break;
                case "gif": LocalImageService.giftojpg(src, dst); break;
                default: LocalImageService.tiftojpg(src, dst);
            }
            return ImageMethods.loadFileAsBase64(new File(dst));
        } finally {
            for (File f : dir.toFile().listFiles()) f.delete();
            dir.toFile().delete();
        }
    }

    private static DtoAndMsg<?> found(Object data, String what) {
        return data != null ? DtoAndMsg.ok(data) : DtoAndMsg.error(what + " nicht gefunden");
    }

    private static int num(Map<String, String> q, String name) {
        try {
            return Integer.parseInt(q.getOrDefault(name, "0").trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** all categories of the store, depth first */
    private List<ExportCategoryV1> allCategories() {
        List<ExportCategoryV1> all = new ArrayList<>();
        for (ExportCategoryV1 c : store.getCategories()) collect(c, all);
        return all;
    }

    private static void collect(ExportCategoryV1 c, List<ExportCategoryV1> all) {
        all.add(c);
        for (ExportCategoryV1 s : c.getCategories()) collect(s, all);
    }

    private ExportCategoryV1 category(int id) {
        return allCategories().stream().filter(c -> c.getId() == id).findFirst().orElse(null);
    }

    private ExportQuestionV1 question(int id) {
        return allCategories().stream().flatMap(c -> c.getQuestions().stream())
                .filter(f -> f.getId() == id).findFirst().orElse(null);
    }

    /** a new id: the largest category (or question) id of the store plus 1 */
    private int nextId(boolean forCategory) {
        int max = 0;
        for (ExportCategoryV1 c : allCategories()) {
            if (forCategory) max = Math.max(max, c.getId());
            else for (ExportQuestionV1 f : c.getQuestions()) max = Math.max(max, f.getId());
        }
        return max + 1;
    }
}
