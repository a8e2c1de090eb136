// Stands in for the e-paper side of the distribution service and its content host: the issue list
// (issues_metadata.json), issue download info (dist form POST and editions GET), the issue
// metadata XML and encrypted package archives, cover and page images, the editions catalogs
// per organization (JSON lists with diffs, SQLite databases with diffs) and the springboard's
// editorial picks. Issues, products and pages come from data/catalog.json, the picks from
// data/editorial-picks.json; images are drawn on request.
package fi.selbenix.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

final class Issues {
    private static final String CONTENT = "/content/v1/issues/";

    private final LocalServer server;
    private final Accounts accounts;

    Issues(LocalServer server, Accounts accounts) {
        this.server = server;
        this.accounts = accounts;
    }

    void register() {
        server.route("GET", "/dist/v4/issues_metadata.json", this::issueList);
        server.route("POST", "/dist/v4/issue_download_info", this::distDownloadInfo);
        server.route("GET", "/editions/v1/download_info/*", this::editionsDownloadInfo);
        server.route("GET", "/editions/v1/*", this::editionsCatalog);
        server.route("GET", CONTENT + "*", this::content);
        server.route("GET", "/picks/v1/editorial.json", this::editorialPicks);
    }

    // Data

    private JsonObject catalog() throws IOException {
        return server.dataJson("catalog.json");
    }

    private JsonObject issue(JsonObject catalog, String guid) {
        for (JsonElement element : catalog.getAsJsonArray("issues")) {
            if (element.getAsJsonObject().get("guid").getAsString().equalsIgnoreCase(guid)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject product(JsonObject catalog, String tag) {
        for (JsonElement element : catalog.getAsJsonArray("products")) {
            if (element.getAsJsonObject().get("tag").getAsString().equals(tag)) {
                return element.getAsJsonObject();
            }
        }
        throw new IllegalStateException("No product " + tag);
    }

    private static String str(JsonObject json, String key) {
        return json.get(key).getAsString();
    }

    private static int version(JsonObject issue) {
        return issue.has("version") ? issue.get("version").getAsInt() : 1;
    }

    private static String offsetDate(String gmt) {
        return gmt.replace("Z", "+0000");
    }

    /** An issue as the issue list gives it, with one entry per variant of the data. */
    private JsonObject remoteIssue(JsonObject catalog, JsonObject issue, int index) {
        JsonObject product = product(catalog, str(issue, "product"));
        String guid = str(issue, "guid");
        JsonObject json = new JsonObject();
        json.addProperty("id", index + 1);
        json.addProperty("guid", guid);
        json.addProperty("name", str(issue, "name"));
        json.addProperty("description", str(issue, "description"));
        json.addProperty("created_at", offsetDate(str(issue, "published_at")));
        json.addProperty("updated_at", offsetDate(str(issue, "published_at")));
        json.addProperty("published", true);
        json.addProperty("published_at", offsetDate(str(issue, "published_at")));
        json.addProperty("product_name", str(product, "name"));
        json.addProperty("product_tag", str(product, "tag"));
        json.addProperty("product", str(product, "tag"));
        json.addProperty("org", str(product, "org"));
        json.addProperty("is_available_free", issue.has("free") && issue.get("free").getAsBoolean());
        json.addProperty("metadata_version", version(issue));
        json.addProperty("package_version", version(issue));
        JsonObject size = catalog.getAsJsonObject("page_size");
        json.addProperty("cover_image_url", server.baseUrl + CONTENT + guid + "/cover.jpg");
        json.add("cover_image_size", size);
        JsonArray variants = new JsonArray();
        for (JsonElement variantName : catalog.getAsJsonArray("variants")) {
            String variant = variantName.getAsString();
            JsonObject v = new JsonObject();
            v.addProperty("name", variant);
            v.addProperty("archive_url", archiveUrl(guid, variant));
            v.addProperty("metadata_url", metadataUrl(guid, variant));
            variants.add(v);
        }
        json.add("variants", variants);
        if (issue.has("iap_products")) {
            json.add("iap_products", issue.get("iap_products"));
        }
        return json;
    }

    private String archiveUrl(String guid, String variant) {
        return server.baseUrl + CONTENT + guid + "/" + variant + "/package.tar";
    }

    private String metadataUrl(String guid, String variant) {
        return server.baseUrl + CONTENT + guid + "/" + variant + "/issue.xml";
    }

    /** The issues of the given organization, or of all organizations for null. */
    private JsonObject issueListJson(JsonObject catalog, String org) {
        JsonArray list = new JsonArray();
        JsonArray issues = catalog.getAsJsonArray("issues");
        for (int i = 0; i < issues.size(); i++) {
            JsonObject issue = issues.get(i).getAsJsonObject();
            if (org == null || str(product(catalog, str(issue, "product")), "org").equals(org)) {
                list.add(remoteIssue(catalog, issue, i));
            }
        }
        JsonObject json = new JsonObject();
        json.add("issues", list);
        return json;
    }

    private void issueList(LocalServer.Request request) throws IOException {
        request.sendWithEtag("application/json; charset=utf-8",
                LocalServer.GSON.toJson(issueListJson(catalog(), null)).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The editorial picks: each pick of data/editorial-picks.json names an issue and a page; its
     * headline is the page's title, its banner the product's name, its image the page's image.
     */
    private void editorialPicks(LocalServer.Request request) throws IOException {
        JsonObject catalog = catalog();
        JsonObject picks = server.dataJson("editorial-picks.json");
        JsonArray items = new JsonArray();
        for (JsonElement element : picks.getAsJsonArray("items")) {
            String guid = str(element.getAsJsonObject(), "maggio_guid");
            int number = element.getAsJsonObject().get("page_number").getAsInt();
            JsonObject issue = issue(catalog, guid);
            JsonObject item = new JsonObject();
            item.addProperty("headline", str(issue.getAsJsonArray("pages").get(number - 1).getAsJsonObject(), "title"));
            item.addProperty("banner", str(product(catalog, str(issue, "product")), "name"));
            item.addProperty("maggio_guid", guid);
            item.addProperty("page_number", number);
            item.addProperty("image_url", server.baseUrl + CONTENT + guid + "/pages/" + number + ".jpg");
            items.add(item);
        }
        JsonObject json = new JsonObject();
        json.addProperty("title", str(picks, "title"));
        json.add("items", items);
        request.sendWithEtag("application/json; charset=utf-8", LocalServer.GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    // Download info

    private byte[] derive(JsonObject catalog, String purpose, String guid, String variant) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(str(catalog, "content_secret").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Arrays.copyOf(mac.doFinal((purpose + ":" + guid + ":" + variant).getBytes(StandardCharsets.UTF_8)), 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] aes(int mode, byte[] data, byte[] key, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(Arrays.copyOf(data, (data.length + 15) / 16 * 16));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format(Locale.ROOT, "%02x", b));
        }
        return hex.toString();
    }

    static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Where and how to get the issue: the package is encrypted with a content key that is sent
     * here wrapped (AES-CBC) in the app config's key under the issue's iv.
     */
    private JsonObject downloadInfo(JsonObject catalog, JsonObject issue, String acceptedVariants) throws IOException {
        List<String> variants = new ArrayList<>();
        catalog.getAsJsonArray("variants").forEach(v -> variants.add(v.getAsString()));
        String variant = variants.get(0);
        for (String accepted : acceptedVariants == null ? new String[0] : acceptedVariants.split(",")) {
            if (variants.contains(accepted.trim())) {
                variant = accepted.trim();
                break;
            }
        }
        String guid = str(issue, "guid");
        JsonObject appConfig = server.dataJson("appconfig.json");
        byte[] iv = derive(catalog, "iv", guid, variant);
        byte[] wrappedKey = aes(Cipher.ENCRYPT_MODE, derive(catalog, "key", guid, variant),
                unhex(str(appConfig, "key")), iv);
        JsonObject info = new JsonObject();
        info.addProperty("archive_url", archiveUrl(guid, variant));
        info.addProperty("metadata_url", metadataUrl(guid, variant));
        info.addProperty("variant_name", variant);
        info.addProperty("metadata_version", version(issue));
        info.addProperty("package_version", version(issue));
        info.addProperty("iv", hex(iv));
        info.addProperty("key", hex(wrappedKey));
        info.addProperty("source_iv", hex(derive(catalog, "source_iv", guid, variant)));
        return info;
    }

    /**
     * Answers the download info when the issue is free or the token grants its product: 401 for
     * an expired token, 403 when nothing grants it, 404 for an unknown issue.
     */
    private void answerDownloadInfo(LocalServer.Request request, String guid, String token, String variants) throws IOException {
        JsonObject catalog = catalog();
        JsonObject issue = guid == null ? null : issue(catalog, guid);
        if (issue == null) {
            request.error(404, "no_such_issue");
            return;
        }
        boolean free = issue.has("free") && issue.get("free").getAsBoolean();
        if (!free) {
            Accounts.Check check = accounts.checkEntitlementsToken(token);
            if (check.present && check.expired) {
                request.error(401, "token_expired");
                return;
            }
            if (!Accounts.entitlements(check).contains(str(issue, "product"))) {
                request.error(403, "no_entitlement");
                return;
            }
        }
        request.json(200, downloadInfo(catalog, issue, variants));
    }

    /** The dist form: issue_guid, accepted_variants and a jwt or blob. */
    private void distDownloadInfo(LocalServer.Request request) throws IOException {
        Map<String, String> form = request.bodyForm();
        String token = form.containsKey("jwt") ? form.get("jwt") : form.get("blob");
        answerDownloadInfo(request, form.get("issue_guid"), token, form.get("accepted_variants"));
    }

    /** The editions form: GET .../{guid}.json?accepted_variants=... with the JWT as bearer token. */
    private void editionsDownloadInfo(LocalServer.Request request) throws IOException {
        String name = request.rest("/editions/v1/download_info/");
        String authorization = request.header("Authorization");
        String token = authorization == null ? null : authorization.replaceFirst("^Bearer ", "").trim();
        answerDownloadInfo(request, name.endsWith(".json") ? name.substring(0, name.length() - 5) : null, token,
                request.query.get("accepted_variants"));
    }

    // Content

    private void content(LocalServer.Request request) throws IOException {
        String[] parts = request.rest(CONTENT).split("/");
        JsonObject catalog = catalog();
        JsonObject issue = issue(catalog, parts[0]);
        if (issue == null || parts.length < 2) {
            request.error(404, "not_found");
            return;
        }
        JsonArray pages = issue.getAsJsonArray("pages");
        JsonObject size = catalog.getAsJsonObject("page_size");
        int width = size.get("width").getAsInt();
        int height = size.get("height").getAsInt();
        if (parts.length == 2 && parts[1].equals("cover.jpg")) {
            // Scaled by the width and height query of the app's scaled image URLs.
            int w = intQuery(request, "width", width);
            int h = intQuery(request, "height", height);
            request.send(200, "image/jpeg", page(issue, catalog, 0, w, h));
            return;
        }
        if (parts.length == 3 && parts[1].equals("pages") && parts[2].endsWith(".jpg")) {
            int number = Integer.parseInt(parts[2].substring(0, parts[2].length() - 4));
            if (number < 1 || number > pages.size()) {
                request.error(404, "no_such_page");
                return;
            }
            request.send(200, "image/jpeg", page(issue, catalog, number - 1,
                    intQuery(request, "width", width / 4), intQuery(request, "height", height / 4)));
            return;
        }
        String variant = parts.length == 3 ? parts[1] : "";
        if (!catalog.getAsJsonArray("variants").toString().contains("\"" + variant + "\"")) {
            request.error(404, "no_such_variant");
            return;
        }
        if (parts[2].equals("issue.xml")) {
            request.send(200, "application/xml; charset=utf-8", issueXml(catalog, issue, variant).getBytes(StandardCharsets.UTF_8));
        } else if (parts[2].equals("package.tar")) {
            request.send(200, "application/x-tar", packageTar(catalog, issue, variant));
        } else {
            request.error(404, "not_found");
        }
    }

    private static int intQuery(LocalServer.Request request, String name, int fallback) {
        try {
            int value = Integer.parseInt(request.query.get(name));
            return value > 0 && value <= 2000 ? value : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The issue's metadata: one article per page, each page with its image and thumbnail in the package. */
    private String issueXml(JsonObject catalog, JsonObject issue, String variant) throws IOException {
        JsonObject product = product(catalog, str(issue, "product"));
        JsonObject size = catalog.getAsJsonObject("page_size");
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        in.setTimeZone(TimeZone.getTimeZone("GMT"));
        SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
        out.setTimeZone(TimeZone.getTimeZone("GMT"));
        String published;
        try {
            published = out.format(in.parse(str(issue, "published_at")));
        } catch (java.text.ParseException e) {
            throw new IOException(e);
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        xml.append("<issue guid=\"").append(str(issue, "guid")).append("\" use_spreads=\"1\" zoom_enabled=\"1\"")
                .append(" maximum_zoom_factor=\"3.0\" published_date=\"").append(published)
                .append("\" display_type=\"").append(variant)
                .append("\" product_name=\"").append(xml(str(product, "name")))
                .append("\" product_tag=\"").append(str(product, "tag"))
                .append("\" product=\"").append(str(product, "tag"))
                .append("\" metadata_version=\"").append(version(issue))
                .append("\" package_version=\"").append(version(issue)).append("\">\n");
        xml.append("<prerenderportraitsize_unzoomed/>\n");
        xml.append("<issuedescription>").append(xml(str(issue, "name"))).append("</issuedescription>\n");
        xml.append("<longdescription>").append(xml(str(issue, "description"))).append("</longdescription>\n");
        xml.append("<items>\n");
        JsonArray pages = issue.getAsJsonArray("pages");
        for (int i = 0; i < pages.size(); i++) {
            JsonObject page = pages.get(i).getAsJsonObject();
            int n = i + 1;
            xml.append("<item><id>").append(n).append("</id><guid>").append(str(issue, "guid")).append("-").append(n)
                    .append("</guid><category>").append(xml(str(page, "section")))
                    .append("</category><title>").append(xml(str(page, "title")))
                    .append("</title><description>").append(xml(str(page, "text"))).append("</description>\n");
            xml.append("<page><guid>").append(str(issue, "guid")).append("-p").append(n).append("</guid>")
                    .append("<verticalpage width=\"").append(size.get("width").getAsInt())
                    .append("\" height=\"").append(size.get("height").getAsInt()).append("\">")
                    .append("<ppreview>file://pages/").append(n).append(".jpg</ppreview>")
                    .append(page.has("content_data") ? "<content_data>file://contentdata/" + n + ".json</content_data>" : "")
                    .append("<thumbnail width=\"").append(size.get("width").getAsInt() / 5)
                    .append("\" height=\"").append(size.get("height").getAsInt() / 5)
                    .append("\">file://thumbnails/").append(n).append(".jpg</thumbnail>")
                    .append("</verticalpage></page></item>\n");
        }
        xml.append("</items>\n</issue>\n");
        return xml.toString();
    }

    /** The package: page images and thumbnails, each file encrypted whole with the issue's content key. */
    private byte[] packageTar(JsonObject catalog, JsonObject issue, String variant) throws IOException {
        String guid = str(issue, "guid");
        byte[] key = derive(catalog, "key", guid, variant);
        byte[] iv = derive(catalog, "source_iv", guid, variant);
        JsonObject size = catalog.getAsJsonObject("page_size");
        int width = size.get("width").getAsInt();
        int height = size.get("height").getAsInt();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(bytes)) {
            for (int i = 0; i < issue.getAsJsonArray("pages").size(); i++) {
                addEntry(tar, "pages/" + (i + 1) + ".jpg", aes(Cipher.ENCRYPT_MODE, page(issue, catalog, i, width, height), key, iv));
                addEntry(tar, "thumbnails/" + (i + 1) + ".jpg",
                        aes(Cipher.ENCRYPT_MODE, page(issue, catalog, i, width / 5, height / 5), key, iv));
                JsonObject page = issue.getAsJsonArray("pages").get(i).getAsJsonObject();
                if (page.has("content_data")) {
                    // Padded with spaces to whole cipher blocks, so the decrypted file is still JSON.
                    String json = server.dataText(str(page, "content_data"));
                    addEntry(tar, "contentdata/" + (i + 1) + ".json",
                            aes(Cipher.ENCRYPT_MODE, (json + " ".repeat((16 - json.getBytes(StandardCharsets.UTF_8).length % 16) % 16))
                                    .getBytes(StandardCharsets.UTF_8), key, iv));
                }
            }
        }
        return bytes.toByteArray();
    }

    private static void addEntry(TarArchiveOutputStream tar, String name, byte[] data) throws IOException {
        TarArchiveEntry entry = new TarArchiveEntry(name);
        entry.setSize(data.length);
        tar.putArchiveEntry(entry);
        tar.write(data);
        tar.closeArchiveEntry();
    }

    /**
     * A plain placeholder page: the product's colour, the page title and its text, at the given size;
     * a page with content data also shows its crosswords' grids (blocks black) and its clues.
     */
    private byte[] page(JsonObject issue, JsonObject catalog, int index, int width, int height) throws IOException {
        JsonObject page = issue.getAsJsonArray("pages").get(index).getAsJsonObject();
        JsonObject product = product(catalog, str(issue, "product"));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.decode(str(product, "color")));
        g.fillRect(0, 0, width, Math.max(1, height / 6));
        try {
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(6, height / 20)));
            g.drawString(str(product, "name"), width / 20, height / 9);
            g.setColor(Color.DARK_GRAY);
            g.setFont(new Font(Font.SERIF, Font.BOLD, Math.max(6, height / 16)));
            g.drawString(index == 0 ? str(issue, "name") : str(page, "title"), width / 20, height / 4);
            g.setFont(new Font(Font.SERIF, Font.PLAIN, Math.max(5, height / 32)));
            g.drawString(str(page, "text"), width / 20, height / 3);
            g.drawString((index + 1) + "", width / 2, height - height / 20);
            if (page.has("content_data")) {
                drawCrosswords(g, page, catalog, width, height);
            }
        } catch (Throwable e) {
            // A machine without fonts still gets the coloured page, without its text.
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** The grid of each crossword in the page's content data, and the page's clues beside the first. */
    private void drawCrosswords(Graphics2D g, JsonObject page, JsonObject catalog, int width, int height) throws IOException {
        float sx = width / catalog.getAsJsonObject("page_size").get("width").getAsFloat();
        float sy = height / catalog.getAsJsonObject("page_size").get("height").getAsFloat();
        JsonArray crosswords = server.dataJson(str(page, "content_data")).getAsJsonArray("crosswords");
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(5, height / 50)));
        int number = 0;
        for (JsonElement crossword : crosswords) {
            for (JsonElement element : crossword.getAsJsonObject().getAsJsonArray("boxes")) {
                JsonArray b = element.getAsJsonObject().getAsJsonArray("b");
                int left = Math.round(b.get(0).getAsFloat() * sx);
                int top = Math.round(b.get(1).getAsFloat() * sy);
                int w = Math.round(b.get(2).getAsFloat() * sx) - left;
                int h = Math.round(b.get(3).getAsFloat() * sy) - top;
                g.setColor(element.getAsJsonObject().get("a").getAsBoolean() ? Color.WHITE : Color.BLACK);
                g.fillRect(left, top, w, h);
                g.setColor(Color.BLACK);
                g.drawRect(left, top, w, h);
                JsonElement flags = element.getAsJsonObject().get("f");
                if (flags != null && (flags.toString().contains("h_ws") || flags.toString().contains("v_ws"))) {
                    g.drawString(++number + "", left + w / 12, top + h / 4);
                }
            }
        }
        JsonArray bounds = crosswords.get(0).getAsJsonObject().getAsJsonArray("bounds");
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(5, height / 36)));
        JsonArray clues = page.getAsJsonArray("clues");
        for (int i = 0; i < clues.size(); i++) {
            g.drawString(clues.get(i).getAsString(), Math.round(bounds.get(2).getAsFloat() * sx) + width / 20,
                    Math.round(bounds.get(1).getAsFloat() * sy) + (i + 1) * height / 28);
        }
    }

    // Editions catalogs

    /**
     * {org}/issues.json is the organization's issue list (with its issues_hash); .../diff/{hash}
     * answers an empty diff when the hash is current, else the full list. {org}/issues.sqlite3 is the
     * same list as an SQLite database; .../diff/{hash} answers an empty SQL diff when the hash is
     * current, else the whole database.
     */
    private void editionsCatalog(LocalServer.Request request) throws Exception {
        String[] parts = request.rest("/editions/v1/").split("/");
        JsonObject catalog = catalog();
        String org = parts[0];
        boolean knownOrg = false;
        for (JsonElement element : catalog.getAsJsonArray("organizations")) {
            knownOrg |= str(element.getAsJsonObject(), "tag").equals(org);
        }
        if (!knownOrg || parts.length < 2) {
            request.error(404, "no_such_organization");
            return;
        }
        JsonObject list = issueListJson(catalog, org);
        String hash = LocalServer.sha1Hex(LocalServer.GSON.toJson(list).getBytes(StandardCharsets.UTF_8));
        boolean diff = parts.length == 4 && parts[2].equals("diff");
        if (parts[1].equals("issues.json") && (parts.length == 2 || diff)) {
            if (diff && parts[3].equals(hash)) {
                JsonObject unchanged = new JsonObject();
                unchanged.addProperty("issues_hash", hash);
                unchanged.addProperty("previous_issues_hash", hash);
                unchanged.add("issues_diff", new JsonArray());
                request.json(200, unchanged);
                return;
            }
            list.addProperty("issues_hash", hash);
            request.sendWithEtag("application/json; charset=utf-8", LocalServer.GSON.toJson(list).getBytes(StandardCharsets.UTF_8));
        } else if (parts[1].equals("issues.sqlite3") && (parts.length == 2 || diff)) {
            if (diff && parts[3].equals(hash)) {
                request.send(200, "application/x-richie-sqlite-diff", new byte[0]);
                return;
            }
            request.send(200, "application/vnd.sqlite3", catalogDatabase(catalog, list, hash));
        } else {
            request.error(404, "not_found");
        }
    }

    private byte[] catalogDatabase(JsonObject catalog, JsonObject list, String hash) throws Exception {
        File file = File.createTempFile("catalog", ".sqlite3");
        file.delete();
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath())) {
            try (Statement statement = db.createStatement()) {
                statement.execute("CREATE TABLE meta (key TEXT PRIMARY KEY, value TEXT)");
                statement.execute("CREATE TABLE issues (uuid TEXT PRIMARY KEY, published_at TEXT, name TEXT, description TEXT,"
                        + " product_name TEXT, org_tag TEXT, product_tag TEXT, is_available_free INTEGER,"
                        + " master_cover_json TEXT, metadata_version INTEGER, package_version INTEGER)");
            }
            try (PreparedStatement meta = db.prepareStatement("INSERT INTO meta VALUES (?, ?)")) {
                meta.setString(1, "issues_hash");
                meta.setString(2, hash);
                meta.execute();
                meta.setString(1, "generation");
                meta.setString(2, "1");
                meta.execute();
            }
            try (PreparedStatement insert = db.prepareStatement("INSERT INTO issues VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                for (JsonElement element : list.getAsJsonArray("issues")) {
                    JsonObject issue = element.getAsJsonObject();
                    JsonObject cover = new JsonObject();
                    cover.addProperty("url", str(issue, "cover_image_url"));
                    cover.add("width", issue.getAsJsonObject("cover_image_size").get("width"));
                    cover.add("height", issue.getAsJsonObject("cover_image_size").get("height"));
                    insert.setString(1, str(issue, "guid").toLowerCase(Locale.ROOT));
                    insert.setString(2, str(issue, "published_at").replace("+0000", "Z"));
                    insert.setString(3, str(issue, "name"));
                    insert.setString(4, str(issue, "description"));
                    insert.setString(5, str(issue, "product_name"));
                    insert.setString(6, str(issue, "org"));
                    insert.setString(7, str(issue, "product_tag"));
                    insert.setInt(8, issue.get("is_available_free").getAsBoolean() ? 1 : 0);
                    insert.setString(9, cover.toString());
                    insert.setInt(10, issue.get("metadata_version").getAsInt());
                    insert.setInt(11, issue.get("package_version").getAsInt());
                    insert.execute();
                }
            }
        }
        try {
            return Files.readAllBytes(file.toPath());
        } finally {
            file.delete();
        }
    }
}
