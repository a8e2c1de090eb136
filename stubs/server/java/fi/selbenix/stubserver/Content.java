// Stands in for the app config endpoints of the distribution service (the app's and the editions
// SDK's, with ETag and 304), the asset pack host, the news backend (feeds, section fronts,
// articles, article and gallery images, search), the publisher's web pages shown in web tabs, the
// push registration service and the HTTP analytics collector. Answers come from
// data/appconfig.json, data/editions-appconfig.json, data/assetpack/, data/web/ and data/news.json.
package fi.selbenix.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

final class Content {
    private static final String ASSETS = "/assetpacks/v1/";
    private static final String NEWS = "/news/v1/";

    private final LocalServer server;
    private final Accounts accounts;
    private final Map<String, JsonObject> pushRegistrations = new LinkedHashMap<>();
    private final List<JsonObject> analyticsEvents = new ArrayList<>();

    Content(LocalServer server, Accounts accounts) {
        this.server = server;
        this.accounts = accounts;
    }

    void register() {
        server.route("GET", "/", this::appConfig);
        server.route("GET", "/config/v1", this::editionsAppConfig);
        server.route("GET", ASSETS + "*", this::assetPack);
        server.route("GET", "/web/v1/*", this::webPage);
        server.route("GET", NEWS + "feeds/*", this::feed);
        server.route("GET", NEWS + "search", this::search);
        server.route("GET", NEWS + "sections/*", this::section);
        server.route("GET", NEWS + "articles/*", this::article);
        server.route("GET", NEWS + "images/*", this::articleImage);
        server.route("POST", "/push/v1/register", this::pushRegistration);
        server.route("GET", "/push/v1/registrations", request -> {
            synchronized (pushRegistrations) {
                request.json(200, pushRegistrations.values());
            }
        });
        server.route("POST", "/analytics/v1/events", this::analyticsEvent);
        server.route("GET", "/analytics/v1/events", request -> {
            synchronized (analyticsEvents) {
                request.json(200, analyticsEvents);
            }
        });
    }

    // App config

    /**
     * The app config for a known bundle identifier (the app's package name), 404 for another:
     * GET /?bundle_identifier=...&client_version=...&build_version=...&device_type=...
     */
    private void appConfig(LocalServer.Request request) throws IOException {
        String bundle = request.query.get("bundle_identifier");
        if (bundle == null || !accounts.isKnownBundle(bundle)) {
            request.error(404, "unknown_app");
            return;
        }
        request.sendWithEtag("application/json; charset=utf-8", server.dataText("appconfig.json").getBytes(StandardCharsets.UTF_8));
    }

    /** The editions SDK's app config: GET /config/v1?bundle_identifier=... */
    private void editionsAppConfig(LocalServer.Request request) throws IOException {
        String bundle = request.query.get("bundle_identifier");
        if (bundle == null || !accounts.isKnownBundle(bundle)) {
            request.error(404, "unknown_app");
            return;
        }
        request.sendWithEtag("application/json; charset=utf-8",
                server.dataText("editions-appconfig.json").getBytes(StandardCharsets.UTF_8));
    }

    // Asset pack

    /** manifest.json lists every file under data/assetpack with its SHA-1 and size; the files sit beside it. */
    private void assetPack(LocalServer.Request request) throws IOException {
        File root = server.dataFile("assetpack").getCanonicalFile();
        String path = request.rest(ASSETS);
        if (path.equals("manifest.json")) {
            JsonArray files = new JsonArray();
            List<File> all = new ArrayList<>();
            collect(root, all);
            for (File file : all) {
                byte[] bytes = Files.readAllBytes(file.toPath());
                JsonObject entry = new JsonObject();
                entry.addProperty("path", root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/'));
                entry.addProperty("hash", LocalServer.sha1Hex(bytes));
                entry.addProperty("size", bytes.length);
                files.add(entry);
            }
            JsonObject manifest = new JsonObject();
            manifest.add("files", files);
            request.sendWithEtag("application/json; charset=utf-8", LocalServer.GSON.toJson(manifest).getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(root, path).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            request.error(404, "not_found");
            return;
        }
        request.sendWithEtag(contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    /** A page of the publisher's web site from data/web/. */
    private void webPage(LocalServer.Request request) throws IOException {
        File root = server.dataFile("web").getCanonicalFile();
        File file = new File(root, request.rest("/web/v1/")).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            request.error(404, "not_found");
            return;
        }
        request.send(200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    private static void collect(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        java.util.Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, files);
            } else {
                files.add(child);
            }
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".html")) return "text/html; charset=utf-8";
        if (lower.endsWith(".json")) return "application/json; charset=utf-8";
        if (lower.endsWith(".js")) return "application/javascript; charset=utf-8";
        if (lower.endsWith(".css")) return "text/css; charset=utf-8";
        if (lower.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }

    // News

    private JsonObject news() throws IOException {
        return server.dataJson("news.json");
    }

    private static String str(JsonObject json, String key) {
        return json.get(key).getAsString();
    }

    /** An article as a feed lists it; the body is fetched from the article endpoint. */
    private JsonObject feedItem(JsonObject article, boolean featured) {
        JsonObject item = new JsonObject();
        for (String key : new String[]{"id", "publisher_id", "title", "kicker", "summary", "date", "section_title"}) {
            item.add(key, article.get(key));
        }
        item.addProperty("list_layout_style", featured ? "featured" : "small_group_item");
        item.addProperty("content_hash", LocalServer.sha1Hex(str(article, "body_html").getBytes(StandardCharsets.UTF_8)));
        item.addProperty("list_image_url", server.baseUrl + NEWS + "images/" + str(article, "publisher_id") + ".jpg");
        item.addProperty("image_width", 800);
        item.addProperty("image_height", 450);
        item.addProperty("offline_enabled", true);
        return item;
    }

    private void sendFeed(LocalServer.Request request, List<JsonObject> articles) throws IOException {
        JsonArray items = new JsonArray();
        for (int i = 0; i < articles.size(); i++) {
            items.add(articles.get(i).has("ad_data") ? articles.get(i) : feedItem(articles.get(i), i == 0));
        }
        JsonObject feed = new JsonObject();
        feed.add("articles", items);
        request.sendWithEtag("application/json; charset=utf-8", LocalServer.GSON.toJson(feed).getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject articleById(JsonObject news, String key, String value) {
        for (JsonElement element : news.getAsJsonArray("articles")) {
            if (str(element.getAsJsonObject(), key).equals(value)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * A feed of data/news.json: its articles in its order, newest listing first as featured. The
     * feed "saved" lists the articles in the saved-articles list of the token's user, newest first.
     */
    private void feed(LocalServer.Request request) throws IOException {
        String id = request.rest(NEWS + "feeds/");
        JsonObject news = news();
        if (id.equals("saved")) {
            String authorization = request.header("Authorization");
            Accounts.Check check = accounts.checkEntitlementsToken(authorization == null ? null : authorization.replaceFirst("^Bearer ", "").trim());
            Accounts.User user = accounts.user(check.claims);
            if (!check.valid() || user == null) {
                request.error(401, check.expired ? "token_expired" : "invalid_token");
                return;
            }
            List<JsonObject> articles = new ArrayList<>();
            synchronized (user.lists) {
                for (String publisherId : user.lists.getOrDefault("saved-articles", Map.of()).keySet()) {
                    JsonObject article = articleById(news, "publisher_id", publisherId);
                    if (article != null) {
                        articles.add(0, article);
                    }
                }
            }
            sendFeed(request, articles);
            return;
        }
        for (JsonElement element : news.getAsJsonArray("feeds")) {
            JsonObject feed = element.getAsJsonObject();
            if (str(feed, "id").equals(id)) {
                List<JsonObject> articles = new ArrayList<>();
                for (JsonElement articleId : feed.getAsJsonArray("articles")) {
                    articles.add(articleById(news, "id", articleId.getAsString()));
                }
                addAds(news, id, articles);
                sendFeed(request, articles);
                return;
            }
        }
        request.error(404, "no_such_feed");
    }

    /**
     * Puts the feed's ads of data/news.json in after the article each follows, as the feed lists
     * an ad: its id, ad provider and ad data, with the list layout style "ad".
     */
    private static void addAds(JsonObject news, String feedId, List<JsonObject> articles) {
        JsonArray ads = news.has("ads") ? news.getAsJsonArray("ads") : new JsonArray();
        int articleCount = articles.size();
        for (int i = ads.size() - 1; i >= 0; i--) {
            JsonObject ad = ads.get(i).getAsJsonObject();
            if (str(ad, "feed").equals(feedId)) {
                JsonObject item = new JsonObject();
                item.add("id", ad.get("id"));
                item.addProperty("list_layout_style", "ad");
                item.add("ad_provider", ad.get("ad_provider"));
                item.add("ad_data", ad.get("ad_data"));
                articles.add(Math.min(ad.get("after").getAsInt(), articleCount), item);
            }
        }
    }

    /** Articles whose title, summary or body contains every word of the query q, case-insensitively. */
    private void search(LocalServer.Request request) throws IOException {
        String query = request.query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> matches = new ArrayList<>();
        if (!query.isEmpty()) {
            for (JsonElement element : news().getAsJsonArray("articles")) {
                JsonObject article = element.getAsJsonObject();
                String text = (str(article, "title") + " " + str(article, "summary") + " "
                        + str(article, "body_html").replaceAll("<[^>]*>", " ")).toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String word : query.split("\\s+")) {
                    all &= text.contains(word);
                }
                if (all) {
                    matches.add(article);
                }
            }
        }
        sendFeed(request, matches);
    }

    /**
     * A section front: the articles of data/news.json whose section_title is the path's name
     * (case-insensitively), newest first (the dates share one format and offset).
     */
    private void section(LocalServer.Request request) throws IOException {
        String name = request.rest(NEWS + "sections/");
        List<JsonObject> articles = new ArrayList<>();
        for (JsonElement element : news().getAsJsonArray("articles")) {
            if (str(element.getAsJsonObject(), "section_title").equalsIgnoreCase(name)) {
                articles.add(element.getAsJsonObject());
            }
        }
        if (articles.isEmpty()) {
            request.error(404, "no_such_section");
            return;
        }
        articles.sort((a, b) -> str(b, "date").compareTo(str(a, "date")));
        sendFeed(request, articles);
    }

    /**
     * One article by publisher id, with its whole HTML document; the article's own keys the app
     * reads (photos, assets, ...) are passed through from data/news.json.
     */
    private void article(LocalServer.Request request) throws IOException {
        JsonObject article = articleById(news(), "publisher_id", request.rest(NEWS + "articles/"));
        if (article == null) {
            request.error(404, "no_such_article");
            return;
        }
        JsonObject json = new JsonObject();
        json.add("id", article.get("id"));
        json.add("publisher_id", article.get("publisher_id"));
        json.add("title", article.get("title"));
        json.addProperty("share_link_url", server.baseUrl + NEWS + "articles/" + str(article, "publisher_id"));
        json.add("access_entitlements", article.has("access_entitlements") ? article.get("access_entitlements") : new JsonArray());
        json.addProperty("metered", article.has("metered") && article.get("metered").getAsBoolean());
        for (String key : new String[]{"photos", "assets", "analytics_data", "layout", "type", "content_external_url", "prefers_overlay_paywall"}) {
            if (article.has(key)) {
                json.add(key, article.get(key));
            }
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + str(article, "title") + "</title></head><body><p><b>" + str(article, "kicker") + "</b></p><h1>"
                + str(article, "title") + "</h1><img src=\"" + server.baseUrl + NEWS + "images/" + str(article, "publisher_id")
                + ".jpg\" width=\"100%\"><p><i>" + str(article, "summary") + "</i></p>" + str(article, "body_html") + "</body></html>";
        json.addProperty("content_html_document", html);
        request.json(200, json);
    }

    /**
     * A plain placeholder picture of an article (its section colour and kicker) or of a gallery
     * photo its photos name by remote_url (the article's colour and the photo's caption), at the
     * asked size.
     */
    private void articleImage(LocalServer.Request request) throws IOException {
        String name = request.rest(NEWS + "images/");
        JsonObject news = news();
        JsonObject article = name.endsWith(".jpg") ? articleById(news, "publisher_id", name.substring(0, name.length() - 4)) : null;
        String text = article == null ? null : str(article, "kicker");
        for (int i = 0; article == null && i < news.getAsJsonArray("articles").size(); i++) {
            JsonObject candidate = news.getAsJsonArray("articles").get(i).getAsJsonObject();
            for (JsonElement gallery : candidate.has("photos") ? candidate.getAsJsonArray("photos") : new JsonArray()) {
                for (JsonElement photo : gallery.getAsJsonArray()) {
                    if (str(photo.getAsJsonObject(), "remote_url").split("\\?")[0].endsWith(NEWS + "images/" + name)) {
                        article = candidate;
                        text = str(photo.getAsJsonObject(), "caption");
                    }
                }
            }
        }
        if (article == null) {
            request.error(404, "no_such_image");
            return;
        }
        int width = size(request.query.get("width"), 800);
        int height = size(request.query.get("height"), 450);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(str(article, "color")));
        g.fillRect(0, 0, width, height);
        try {
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(6, height / 10)));
            g.drawString(text, width / 20, height / 2);
        } catch (Throwable e) {
            // A machine without fonts still gets the coloured picture, without its text.
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        request.send(200, "image/jpeg", out.toByteArray());
    }

    private static int size(String value, int fallback) {
        try {
            int size = Integer.parseInt(value);
            return size > 0 && size <= 2000 ? size : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // Push and analytics

    /**
     * Push registration: the body must name the configured push app and a registration id; the
     * device's topics replace its earlier ones (an empty list deregisters them).
     */
    private void pushRegistration(LocalServer.Request request) throws IOException {
        JsonObject body = request.bodyJson();
        JsonObject config = server.dataJson("appconfig.json").getAsJsonObject("push_notifications_configuration");
        if (body == null || !body.has("firebase_registration_id") || !body.has("topics")
                || !body.has("app_id") || !str(body, "app_id").equals(str(config, "push_app_id"))) {
            request.error(400, "bad_registration");
            return;
        }
        JsonObject registration = new JsonObject();
        registration.add("firebase_registration_id", body.get("firebase_registration_id"));
        registration.add("topics", body.get("topics"));
        registration.addProperty("notifications_enabled", body.has("notifications_enabled") && body.get("notifications_enabled").getAsBoolean());
        synchronized (pushRegistrations) {
            pushRegistrations.put(str(body, "firebase_registration_id"), registration);
        }
        request.json(200, registration);
    }

    /** An analytics event posted as JSON (by the HTTP event logger) is kept; anything else is refused. */
    private void analyticsEvent(LocalServer.Request request) throws IOException {
        JsonObject event = request.bodyJson();
        if (event == null || !event.has("event")) {
            request.error(400, "bad_event");
            return;
        }
        synchronized (analyticsEvents) {
            analyticsEvents.add(event);
        }
        request.send(204, null, null);
    }
}
