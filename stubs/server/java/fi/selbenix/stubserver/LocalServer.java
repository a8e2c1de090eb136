// Stands in for every server the app talks to (distribution service, entitlements, accounts, asset
// pack host, issue content, news, lists, push, analytics, editions catalogs and the ad backend) as
// one local HTTP server on 127.0.0.1:38080, answering from the files in stubs/server/data.
package fi.selbenix.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The server: routes requests by method and path prefix to the parts that answer them. Start it
 * with {@link #start()} (port 38080, data found from the working directory or the system property
 * stubserver.data; a config overlay from stubserver.overlay) or {@link #start(String)}, or run
 * {@link #main}.
 */
public final class LocalServer {
    public static final int PORT = 38080;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    interface Handler {
        void handle(Request request) throws Exception;
    }

    private static final class Route {
        final String method;
        final String prefix;
        final boolean exact;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.exact = !path.endsWith("*");
            this.prefix = exact ? path : path.substring(0, path.length() - 1);
            this.handler = handler;
        }

        boolean matches(String method, String path) {
            return (this.method.equals("*") || this.method.equals(method))
                    && (exact ? path.equals(prefix) : path.startsWith(prefix));
        }
    }

    private static LocalServer running;

    final File dataDir;
    final String baseUrl;
    /** A JSON file in the data folder merged over appconfig.json, or null. */
    volatile String overlay;
    private final HttpServer httpServer;
    private final List<Route> routes = new ArrayList<>();

    private LocalServer(File dataDir, int port, String overlay) throws IOException {
        this.dataDir = dataDir;
        this.overlay = overlay;
        this.baseUrl = "http://127.0.0.1:" + port;
        httpServer = bindWhenFree(port);
        httpServer.setExecutor(Executors.newFixedThreadPool(8, runnable -> {
            Thread thread = new Thread(runnable, "stubserver");
            thread.setDaemon(true);
            return thread;
        }));
        httpServer.createContext("/", this::dispatch);
        Accounts accounts = new Accounts(this);
        Issues issues = new Issues(this, accounts);
        new Content(this, accounts).register();
        accounts.register();
        issues.register();
        new Ads(this).register();
    }

    /** Another run on this machine holds the fixed port: wait for it to end (up to ten minutes). */
    private static HttpServer bindWhenFree(int port) throws IOException {
        long end = System.currentTimeMillis() + 600_000;
        while (true) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
    }

    /**
     * Starts the server on 127.0.0.1:38080 once, with the config overlay the system property
     * stubserver.overlay names (or none); later calls return the running one.
     */
    public static LocalServer start() throws IOException {
        return start(System.getProperty("stubserver.overlay"));
    }

    /** Starts the server with a JSON file of the data folder merged over appconfig.json (null: none). */
    public static synchronized LocalServer start(String overlay) throws IOException {
        if (running == null) {
            running = new LocalServer(findDataDir(), PORT, overlay);
            running.httpServer.start();
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.httpServer.stop(0);
            running = null;
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Merges another JSON file of the data folder over appconfig.json from now on (null: none), as
     * a publisher changes its config.
     */
    public void setOverlay(String overlay) {
        this.overlay = overlay;
    }

    /** Runs the server until the process is stopped (a config overlay: -Dstubserver.overlay=NAME.json). */
    public static void main(String[] args) throws IOException, InterruptedException {
        LocalServer server = start();
        System.out.println("Local server on " + server.baseUrl + "/ with data from " + server.dataDir);
        Thread.currentThread().join();
    }

    /** The data folder: the system property stubserver.data, else stubs/server/data above the working directory. */
    private static File findDataDir() {
        String property = System.getProperty("stubserver.data");
        if (property != null) {
            return new File(property).getAbsoluteFile();
        }
        for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File candidate = new File(dir, "stubs/server/data");
            if (candidate.isDirectory()) {
                return candidate;
            }
        }
        throw new IllegalStateException("stubs/server/data not found; set -Dstubserver.data");
    }

    void route(String method, String path, Handler handler) {
        routes.add(new Route(method, path, handler));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Request request = new Request(this, exchange);
        try {
            for (Route route : routes) {
                if (route.matches(request.method, request.path)) {
                    route.handler.handle(request);
                    return;
                }
            }
            request.error(404, "not_found");
        } catch (Exception e) {
            e.printStackTrace();
            request.error(500, "server_error");
        } finally {
            exchange.close();
        }
    }

    // Data

    File dataFile(String name) {
        return new File(dataDir, name);
    }

    /**
     * A data file as text, with ${SERVER} replaced by this server's base URL; appconfig.json with
     * the overlay merged over it.
     */
    String dataText(String name) throws IOException {
        String text = new String(Files.readAllBytes(dataFile(name).toPath()), StandardCharsets.UTF_8);
        text = text.replace("${SERVER}", baseUrl);
        if (name.equals("appconfig.json") && overlay != null) {
            JsonObject config = JsonParser.parseString(text).getAsJsonObject();
            merge(config, dataJson(overlay));
            text = GSON.toJson(config);
        }
        return text;
    }

    /** Puts the overlay's members into the object, merging objects and replacing other values. */
    private static void merge(JsonObject into, JsonObject overlay) {
        for (Map.Entry<String, JsonElement> entry : overlay.entrySet()) {
            JsonElement old = into.get(entry.getKey());
            if (old != null && old.isJsonObject() && entry.getValue().isJsonObject()) {
                merge(old.getAsJsonObject(), entry.getValue().getAsJsonObject());
            } else {
                into.add(entry.getKey(), entry.getValue());
            }
        }
    }

    JsonObject dataJson(String name) throws IOException {
        return JsonParser.parseString(dataText(name)).getAsJsonObject();
    }

    static String sha1Hex(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** One request and its answer. */
    static final class Request {
        final LocalServer server;
        final HttpExchange exchange;
        final String method;
        final String path;
        final Map<String, String> query;
        private byte[] body;

        Request(LocalServer server, HttpExchange exchange) {
            this.server = server;
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getRawPath();
            this.query = parseForm(exchange.getRequestURI().getRawQuery());
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        byte[] body() throws IOException {
            if (body == null) {
                try (InputStream in = exchange.getRequestBody()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    body = out.toByteArray();
                }
            }
            return body;
        }

        String bodyText() throws IOException {
            return new String(body(), StandardCharsets.UTF_8);
        }

        /** The body as a JSON object, or null when it is not one. */
        JsonObject bodyJson() throws IOException {
            try {
                JsonElement element = JsonParser.parseString(bodyText());
                return element.isJsonObject() ? element.getAsJsonObject() : null;
            } catch (Exception e) {
                return null;
            }
        }

        Map<String, String> bodyForm() throws IOException {
            return parseForm(bodyText());
        }

        /** The path after a prefix, URL-decoded, e.g. "/news/v1/articles/a-1" after "/news/v1/articles/". */
        String rest(String prefix) {
            return decode(path.substring(prefix.length()));
        }

        void send(int status, String contentType, byte[] bytes) throws IOException {
            if (contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", contentType);
            }
            boolean noBody = bytes == null || bytes.length == 0 || method.equals("HEAD");
            exchange.sendResponseHeaders(status, noBody ? -1 : bytes.length);
            if (!noBody) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        }

        void json(int status, Object value) throws IOException {
            String text = value instanceof JsonElement ? GSON.toJson((JsonElement) value) : GSON.toJson(value);
            send(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        void error(int status, String code) throws IOException {
            JsonObject error = new JsonObject();
            error.addProperty("error", code);
            json(status, error);
        }

        /**
         * Answers with the bytes under an ETag of their content, or 304 with no body when the
         * request's If-None-Match names that ETag.
         */
        void sendWithEtag(String contentType, byte[] bytes) throws IOException {
            String etag = "\"" + sha1Hex(bytes) + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            String ifNoneMatch = header("If-None-Match");
            // The whole header is compared to the quoted tag, or to the same tag without quotes.
            // So a list of tags, or "*", never gets a 304 here, while HTTP's If-None-Match matches
            // any tag in a list and "*" matches any current representation.
            if (ifNoneMatch != null && (ifNoneMatch.equals(etag) || ifNoneMatch.equals(etag.replace("\"", "")))) {
                send(304, null, null);
            } else {
                send(200, contentType, bytes);
            }
        }
    }

    static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return values;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                values.put(decode(pair), "");
            } else {
                values.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return values;
    }
}
