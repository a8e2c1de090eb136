// Stands in for the ad backend (the app's richieads_endpoint): analytics user tokens, the slot ad
// selector script with the app's ad flights, the MRAID bridge script, ad packages (manifest and
// files) and ad event uploads. Flights and creatives come from data/ads/.
package fi.selbenix.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class Ads {
    private final LocalServer server;
    /** Issued user tokens, by app. */
    private final Map<String, List<String>> userTokens = new LinkedHashMap<>();
    /** Uploaded ad events, by app. */
    private final Map<String, JsonArray> events = new LinkedHashMap<>();

    Ads(LocalServer server) {
        this.server = server;
    }

    void register() {
        server.route("GET", "/usertoken", this::userToken);
        server.route("GET", "/android/mraid/*", this::mraid);
        server.route("*", "/apps/*", this::app);
    }

    private JsonObject app(String appId) throws IOException {
        JsonObject apps = server.dataJson("ads/flights.json").getAsJsonObject("apps");
        return appId != null && apps.has(appId) ? apps.getAsJsonObject(appId) : null;
    }

    /** A new analytics user token for a known app: {"token": ...}. */
    private void userToken(LocalServer.Request request) throws IOException {
        String appId = request.query.get("app_id");
        if (app(appId) == null) {
            request.error(404, "unknown_app");
            return;
        }
        String token = UUID.randomUUID().toString();
        synchronized (userTokens) {
            userTokens.computeIfAbsent(appId, k -> new ArrayList<>()).add(token);
        }
        JsonObject response = new JsonObject();
        response.addProperty("token", token);
        request.json(200, response);
    }

    /** The MRAID bridge for app or editions ads: android/mraid/{app|editions}.mraid.js. */
    private void mraid(LocalServer.Request request) throws IOException {
        String name = request.rest("/android/mraid/");
        if (!name.equals("app.mraid.js") && !name.equals("editions.mraid.js")) {
            request.error(404, "not_found");
            return;
        }
        request.sendWithEtag("application/javascript; charset=utf-8", server.dataText("ads/mraid.js").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * apps/{app}/android/adselector.js (the selector with the app's flights), apps/{app}/events
     * (POST of an event array), apps/{app}/ads/{ad}/manifest.json and the ad's files.
     */
    private void app(LocalServer.Request request) throws IOException {
        String[] parts = request.rest("/apps/").split("/", 3);
        JsonObject app = app(parts[0]);
        if (app == null || parts.length < 2) {
            request.error(404, "unknown_app");
            return;
        }
        String appId = parts[0];
        if (request.method.equals("GET") && parts.length == 3 && parts[1].equals("android") && parts[2].equals("adselector.js")) {
            JsonArray flights = new JsonArray();
            for (JsonElement element : app.getAsJsonArray("flights")) {
                JsonObject flight = element.getAsJsonObject().deepCopy();
                flight.addProperty("url", server.baseUrl + "/apps/" + appId + "/ads/" + flight.get("id").getAsString() + "/manifest.json");
                flights.add(flight);
            }
            String script = server.dataText("ads/adselector.js").replace("__FLIGHTS__", LocalServer.GSON.toJson(flights));
            request.sendWithEtag("application/javascript; charset=utf-8", script.getBytes(StandardCharsets.UTF_8));
        } else if (request.method.equals("POST") && parts.length == 2 && parts[1].equals("events")) {
            JsonElement body;
            try {
                body = JsonParser.parseString(request.bodyText());
            } catch (Exception e) {
                body = null;
            }
            // The app posts {"events": [...]}, as its analytics event store builds the body.
            if (body != null && body.isJsonObject()) {
                body = body.getAsJsonObject().get("events");
            }
            if (body == null || !body.isJsonArray()) {
                request.error(400, "bad_events");
                return;
            }
            synchronized (events) {
                events.computeIfAbsent(appId, k -> new JsonArray()).addAll(body.getAsJsonArray());
            }
            request.send(204, null, null);
        } else if (request.method.equals("GET") && parts.length == 2 && parts[1].equals("events")) {
            synchronized (events) {
                request.json(200, events.getOrDefault(appId, new JsonArray()));
            }
        } else if (request.method.equals("GET") && parts.length == 3 && parts[1].equals("ads")) {
            adPackage(request, app, parts[2]);
        } else {
            request.error(404, "not_found");
        }
    }

    /** An ad of one of the app's flights: its manifest (files with SHA-1 and size) or one of its files. */
    private void adPackage(LocalServer.Request request, JsonObject app, String rest) throws IOException {
        String[] parts = rest.split("/", 2);
        boolean known = false;
        for (JsonElement flight : app.getAsJsonArray("flights")) {
            known |= flight.getAsJsonObject().get("id").getAsString().equals(parts[0]);
        }
        File dir = server.dataFile("ads/creatives/" + parts[0]).getCanonicalFile();
        if (!known || parts.length < 2 || !dir.isDirectory()) {
            request.error(404, "no_such_ad");
            return;
        }
        if (parts[1].equals("manifest.json")) {
            JsonArray files = new JsonArray();
            File[] children = dir.listFiles();
            java.util.Arrays.sort(children);
            for (File file : children) {
                byte[] bytes = Files.readAllBytes(file.toPath());
                JsonObject entry = new JsonObject();
                entry.addProperty("path", file.getName());
                entry.addProperty("hash", LocalServer.sha1Hex(bytes));
                entry.addProperty("size", bytes.length);
                files.add(entry);
            }
            JsonObject manifest = new JsonObject();
            manifest.add("files", files);
            request.json(200, manifest);
            return;
        }
        File file = new File(dir, parts[1]).getCanonicalFile();
        if (!file.toPath().startsWith(dir.toPath()) || !file.isFile()) {
            request.error(404, "not_found");
            return;
        }
        request.send(200, parts[1].endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream",
                Files.readAllBytes(file.toPath()));
    }
}
