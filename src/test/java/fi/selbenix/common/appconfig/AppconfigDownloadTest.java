/*
 * Starts a local NanoHTTPD server on a free port. It serves a config with an ETag at /config,
 * answers 304 when asked with that ETag, and answers 404 for any other path, recording each
 * If-None-Match header it sees. Downloads go through a real URL download queue, and results that
 * arrive through callbacks are awaited by idling the main looper. One test downloads twice, first
 * fresh and then revalidating; the other requests a missing path through the reactive single
 * factory.
 */
package fi.selbenix.common.appconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import fi.iki.elonen.NanoHTTPD;
import fi.selbenix.common.networking.EtagDownload;
import fi.selbenix.common.networking.NetworkStateProvider;
import fi.selbenix.common.rx.URLDownloadMemoryResponse;
import fi.selbenix.common.rx.URLDownloadRequest;
import fi.selbenix.common.rx.URLSingleFactory;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.urldownload.URLDownloadQueue;

import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app config download at start: over the Cronet stand-in to a local HTTP server, stored and
 * parsed on 200, answered 304 when the server still has the ETag; an HTTP error reaches the caller
 * as its status with no body.
 */
@RunWith(RobolectricTestRunner.class)
public class AppconfigDownloadTest {
    /**
     * The config the download must parse and store; server_name is read back to show that it was
     * stored.
     */
    private static final String CONFIG = "{\"server_name\":\"local\",\"app_content_url\":\"http://127.0.0.1/content\","
            + "\"app_content_compositions\":[\"a\"],\"book_prefix_url\":\"http://127.0.0.1/books/\"}";

    private NanoHTTPD server;
    /**
     * The header value from the latest /config request, or null when the client sent none. It is
     * an AtomicReference because NanoHTTPD answers on its own threads.
     */
    private final AtomicReference<String> ifNoneMatch = new AtomicReference<>();
    private Context context;
    private URLDownloadQueue queue;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back through
        // getListeningPort.
        server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                if (!session.getUri().equals("/config")) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "no such file");
                }
                ifNoneMatch.set(session.getHeaders().get("if-none-match"));
                if ("\"v1\"".equals(ifNoneMatch.get())) {
                    return newFixedLengthResponse(Response.Status.NOT_MODIFIED, "application/json", "");
                }
                Response response = newFixedLengthResponse(Response.Status.OK, "application/json", CONFIG);
                response.addHeader("ETag", "\"v1\"");
                return response;
            }
        };
        // The true argument runs the server on daemon threads, so a server left running does not
        // keep the JVM alive.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        context = RuntimeEnvironment.getApplication();
        queue = new URLDownloadQueue("test", context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private URL url(String path) throws Exception {
        return new URL("http://127.0.0.1:" + server.getListeningPort() + path);
    }

    /**
     * Waits up to 20 seconds, idling the main looper so callbacks posted to it can run. It returns
     * null on timeout, so the caller then fails on its next assertion or dereference.
     */
    private static <T> T await(AtomicReference<T> result) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return result.get();
    }

    /**
     * Each call builds a new AppconfigDownload over the given store and preferences, so a second
     * call finds the ETag that the first one stored.
     */
    private EtagDownload.Result download(AppconfigStore store, SharedPreferences prefs) throws Exception {
        AppconfigDownload download = new AppconfigDownload(url("/config"), queue.getUrlDownloadFactory(), queue,
                store, prefs, new NetworkStateProvider(context, false));
        AtomicReference<EtagDownload.Result> result = new AtomicReference<>();
        // The callback is a Kotlin function, so the lambda must return Unit.INSTANCE.
        download.download(r -> {
            result.set(r);
            return Unit.INSTANCE;
        });
        return await(result);
    }

    @Test
    public void downloadsStoresAndRevalidatesWithTheEtag() throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("appconfig", Context.MODE_PRIVATE);
        AppconfigStore store = new AppconfigStore(prefs);

        assertEquals(EtagDownload.Result.SUCCESS, download(store, prefs));
        // The first request sends no If-None-Match, because no ETag has been stored yet.
        assertNull(ifNoneMatch.get());
        assertEquals("local", store.getAppconfig().getServerName());
        // The ETag is kept in the preferences under this key, and that stored value is what the
        // next download sends.
        assertEquals("\"v1\"", prefs.getString("richieappconfigetag", null));

        // A fresh store over the same preferences: the server sees the stored ETag and answers
        // 304.
        assertEquals(EtagDownload.Result.NOT_MODIFIED, download(new AppconfigStore(prefs), prefs));
        assertEquals("\"v1\"", ifNoneMatch.get());
    }

    @Test
    public void httpErrorGivesItsStatusAndNoBody() throws Exception {
        AtomicReference<URLDownloadMemoryResponse> response = new AtomicReference<>();
        // A GET for a path the server answers with 404.
        URLSingleFactory.Companion.make(queue)
                .makeMemorySingle(new URLDownloadRequest(url("/missing"), URLDownload.RequestMethod.GET, null, null, false, null, null))
                .subscribe(response::set);
        assertEquals(404, await(response).getStatusCode());
        // The 404's text body is not passed on to the caller; the bytes are empty.
        assertArrayEquals(new byte[0], response.get().getBytes());
    }
}
