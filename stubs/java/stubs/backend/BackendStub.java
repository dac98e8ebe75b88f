/*
 * Stand-in for the event backend that the app calls through Services / HttpStack (the URLs of
 * res/raw/application_dev.conf). A plain JDK HTTP server on 127.0.0.1; its data files are in
 * stubs/data. Endpoints are kept by "METHOD path" in one map, each answering in the shape that the
 * client parses.
 */
package stubs.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class BackendStub {

    /** The port that application_dev.conf names. */
    public static final int DEFAULT_PORT = 8089;

    /** Data files of the stand-in, relative to the project directory. */
    static final Path DATA_DIR = Paths.get("stubs", "data");

    private final HttpServer server;
    private final String minimumVersion;
    private final Map<String, HttpHandler> endpoints = new HashMap<>();
    public final GeofenceEndpoints geofences = new GeofenceEndpoints(endpoints);
    public final AccountEndpoints accounts = new AccountEndpoints(endpoints);
    public final EvmerelEndpoints evmerel = new EvmerelEndpoints(endpoints);
    public final WebContentEndpoints webContent = new WebContentEndpoints(endpoints);
    public final PaymentEndpoints payment = new PaymentEndpoints(endpoints);

    private BackendStub(int port, String minimumVersion) throws IOException {
        this.minimumVersion = minimumVersion;
        endpoints.put("GET /api/checkVersion", this::checkVersion);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::dispatch);
    }

    /**
     * Starts the stand-in on 127.0.0.1:port. App versions below minimumVersion are told that they
     * are no longer supported.
     */
    public static BackendStub start(int port, String minimumVersion) throws IOException {
        BackendStub stub = new BackendStub(port, minimumVersion);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: port, minimum app version. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String minimumVersion = args.length > 1 ? args[1] : "0";
        start(port, minimumVersion);
        System.out.println("Backend stand-in on http://127.0.0.1:" + port + ", minimum app version " + minimumVersion);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            HttpHandler endpoint = endpoints.get(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            if (endpoint == null) {
                send(exchange, 404, "text/plain; charset=UTF-8", "No endpoint " + exchange.getRequestMethod() + " "
                        + exchange.getRequestURI().getPath());
            } else {
                endpoint.handle(exchange);
            }
        } catch (IOException | RuntimeException e) {
            send(exchange, 500, "text/plain; charset=UTF-8", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /**
     * GET checkVersion?version=&lt;versionName&gt; (Services.checkVersion): the object of
     * data/menu.json (androidStoreUrl, menu, notifications) with "status" "OK" when the version is
     * at least the minimum version, else "NOK".
     */
    private void checkVersion(HttpExchange exchange) throws IOException {
        String version = query(exchange).get("version");
        JsonObject answer = readData("menu.json");
        answer.addProperty("status", compareVersions(version, minimumVersion) >= 0 ? "OK" : "NOK");
        webContent.addTermsUrl(answer);
        sendJson(exchange, answer);
    }

    /** Compares dotted versions part by part as numbers; missing parts count as 0. */
    static int compareVersions(String a, String b) {
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            int partA = i < partsA.length ? Integer.parseInt(partsA[i]) : 0;
            int partB = i < partsB.length ? Integer.parseInt(partsB[i]) : 0;
            if (partA != partB) {
                return Integer.compare(partA, partB);
            }
        }
        return 0;
    }

    static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> result = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                result.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return result;
    }

    static JsonObject readData(String fileName) throws IOException {
        try (Reader reader = Files.newBufferedReader(DATA_DIR.resolve(fileName), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    static void sendJson(HttpExchange exchange, JsonObject answer) throws IOException {
        send(exchange, 200, "application/json; charset=UTF-8", answer.toString());
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
