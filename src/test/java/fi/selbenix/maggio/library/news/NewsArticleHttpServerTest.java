/*
 * Starts a NanoHTTPD server that acts as the remote article service on a free port, then a
 * NewsArticleHttpServer whose remote articles URL points at it and whose app assets come from a
 * temporary folder. The tests request URLs built by NewsArticleHttpUrlFactory over plain
 * HttpURLConnection and compare status, content type and body. setUp puts the network engine into
 * Provider before it builds the server, and tearDown stops both servers.
 */
package fi.selbenix.maggio.library.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import fi.iki.elonen.NanoHTTPD;
import fi.selbenix.common.appconfig.ColorGroup;
import fi.selbenix.common.urldownload.CronetFactory;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration;
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode;
import fi.selbenix.maggio.library.standalone.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The local article server the article web view loads from: the article's HTML and its listed
 * assets fetched from the remote article service, the app's own assets from the asset pack folder.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsArticleHttpServerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The remote article service: one article with one image asset. */
    private static final class ArticleService extends NanoHTTPD {
        ArticleService() {
            // Port 0 lets the system pick a free port, which getListeningPort reports once the
            // server has started.
            super("127.0.0.1", 0);
        }

        @Override
        public Response serve(IHTTPSession session) {
            // The base is built on each request, because the port is known only after start, and
            // the asset's remote_url points back at this same service.
            String base = "http://127.0.0.1:" + getListeningPort();
            // Only publisher id pub-1 with content_hash h1 matches, so any other id or hash,
            // including a request with no hash, gets the 404 at the end.
            if (session.getUri().equals("/articles/pub-1") && "h1".equals(session.getParms().get("content_hash"))) {
                return newFixedLengthResponse(Response.Status.OK, "application/json",
                        "{\"id\":\"11111111-1111-1111-1111-111111111111\",\"publisher_id\":\"pub-1\","
                                + "\"content_html_document\":\"<html><img src='photo.png'></html>\","
                                + "\"assets\":[{\"remote_url\":\"" + base + "/files/photo.png\",\"local_name\":\"photo.png\"}]}");
            }
            if (session.getUri().equals("/files/photo.png")) {
                return newFixedLengthResponse(Response.Status.OK, "image/png", "PNGDATA");
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private ArticleService service;
    private NewsArticleHttpServer server;

    @Before
    public void setUp() throws Exception {
        service = new ArticleService();
        // The second argument makes the server threads daemons, so they do not keep the test JVM
        // running.
        service.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        File assets = folder.newFolder("assets");
        Files.write(new File(assets, "style.css").toPath(), "p { color: red }".getBytes(StandardCharsets.UTF_8));
        // secret.txt lies in the folder root, beside the assets folder rather than inside it, so
        // the request for ../secret.txt can check that paths cannot leave the assets folder.
        Files.write(folder.newFile("secret.txt").toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        LocaleContextHolder.configure(context, null);
        // the news engine as the app builds it at start (off the main thread)
        ExecutorService background = Executors.newSingleThreadExecutor();
        // The engine is created on a separate thread and awaited with get(), so setUp goes on only
        // after Provider holds it.
        Provider.newsCronetInstance.update(background.submit(() -> CronetFactory.INSTANCE.create(context, true)).get());
        background.shutdown();

        // One ColorGroup(0) fills every color slot, because colors play no part in what is served.
        ColorGroup color = new ColorGroup(0);
        NewsArticlesDisplayConfiguration display = new NewsArticlesDisplayConfiguration(
                color, color, color, color, false, color, color, "close", false);
        // The articles base URL is /articles on the service's port, which matches the
        // /articles/pub-1 path the service answers.
        NewsConfig config = new NewsConfig(ArticleViewTopBarScrollBehavior.AlwaysVisible.INSTANCE, null,
                new RemoteArticlesConfig(new URL("http://127.0.0.1:" + service.getListeningPort() + "/articles"), display),
                NewsOfflineDownloadMode.WIFI, null, null, NewsAccessConfig.Version2.INSTANCE,
                new FeedConfig(null, Collections.emptyMap(), display, false, null), null);
        // The asset folder is passed as a supplier of its path, so the server reads files from the
        // temporary assets folder created above.
        server = new NewsArticleHttpServer(assets::getPath, () -> null, Executors.newScheduledThreadPool(2),
                Executors.newSingleThreadExecutor(), config, NewsArticleHttpServer.AUTO);
        server.start();
    }

    @After
    public void tearDown() {
        // The local server is stopped before the service it fetches from.
        server.stop();
        service.stop();
    }

    /** Status, content type and body of a GET from the local server. */
    private String[] get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int status = connection.getResponseCode();
        // Statuses of 400 and above have their body on the error stream, and that stream can be
        // null, which is why there is a null check below.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(out);
        }
        // The result is {status, content type, body}, in that order.
        return new String[] { String.valueOf(status), connection.getContentType(), out.toString(StandardCharsets.UTF_8.name()) };
    }

    @Test
    public void servesTheArticleHtmlItsAssetsAndAppAssets() throws Exception {
        int port = server.getListeningPort();
        // Hash h1 is the one the service accepts, so this URL leads to a successful fetch.
        String article = NewsArticleHttpUrlFactory.INSTANCE.articleUrl(port, "pub-1", "h1");

        String[] html = get(article);
        assertEquals("200", html[0]);
        assertTrue(html[1].startsWith("text/html"));
        assertEquals("<html><img src='photo.png'></html>", html[2]);

        // The asset is requested by appending its local name to the article URL, the same relative
        // name the article's HTML uses.
        String[] photo = get(article + "photo.png");
        assertEquals("200", photo[0]);
        assertEquals("PNGDATA", photo[2]);

        String[] css = get(NewsArticleHttpUrlFactory.INSTANCE.appAsset(port, "style.css"));
        assertEquals("200", css[0]);
        assertEquals("p { color: red }", css[2]);
    }

    @Test
    public void missingContentIsNotServed() throws Exception {
        int port = server.getListeningPort();
        // an asset the article does not list, a file outside the assets folder, a missing app asset
        assertEquals("500", get(NewsArticleHttpUrlFactory.INSTANCE.articleUrl(port, "pub-1", "h1") + "other.png")[0]);
        // The file exists one level above the assets folder, but the ../ path is answered with
        // 404.
        assertEquals("404", get(NewsArticleHttpUrlFactory.INSTANCE.appAsset(port, "../secret.txt"))[0]);
        assertEquals("404", get(NewsArticleHttpUrlFactory.INSTANCE.appAsset(port, "none.css"))[0]);
        // an article the service does not have gets a readable error page, with status 200
        String[] unknown = get(NewsArticleHttpUrlFactory.INSTANCE.articleUrl(port, "pub-2", null));
        // The service answers 404 for pub-2, yet the local server replies 200 with an error page
        // containing the app's localized message.
        assertEquals("200", unknown[0]);
        assertTrue(unknown[2].contains(context.getString(R.string.ui_unable_to_load_article)));
    }
}
