/*
 * Runs Fetch against a local NanoHTTPD server that serves a fixed map of paths and counts the
 * requests for each one. Each test starts a manifest download, pumps the Robolectric main looper
 * until a delegate callback reports the outcome, then inspects the files under a TemporaryFolder.
 * The tests cover placing a manifest's files, copying a file whose hash another manifest already
 * holds on disk instead of fetching it, and failing when a file's size differs from the manifest.
 */
package fi.selbenix.richiefetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import fi.iki.elonen.NanoHTTPD;
import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.richiefetch.download.Download;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FetchTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Map<String, String> served = new HashMap<>();
    /**
     * Concurrent because the server writes to it on its own threads while the test reads it.
     */
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    private NanoHTTPD server;
    private Fetch fetch;

    @Before
    public void setUp() throws Exception {
        served.put("/pack/site.css", "body{}");
        served.put("/pack/img/logo.svg", "<svg/>");
        // Manifest paths are relative to the files folder, and the sizes of 6 match the 6-byte
        // bodies "body{}" and "<svg/>".
        served.put("/pack/manifest.json", "{\"files\":["
            + "{\"path\":\"site.css\",\"hash\":\"css1\",\"size\":6},"
            + "{\"path\":\"img/logo.svg\",\"hash\":\"logo1\",\"size\":6}]}");
        // Shares the hash logo1 with pack's logo, and /other/copy.svg is not served, so the file
        // can only come from the copy already on disk.
        served.put("/other/manifest.json", "{\"files\":[{\"path\":\"copy.svg\",\"hash\":\"logo1\",\"size\":6}]}");
        // Claims 99 bytes, while the served body is 6.
        served.put("/bad/manifest.json", "{\"files\":[{\"path\":\"site.css\",\"hash\":\"css2\",\"size\":99}]}");
        served.put("/bad/site.css", "body{}");
        // Port 0 lets the system choose a free port, which url() reads back through
        // getListeningPort.
        server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                // Counted before the lookup, so requests answered with 404 are counted too.
                requests.computeIfAbsent(session.getUri(), uri -> new AtomicInteger()).incrementAndGet();
                final String body = served.get(session.getUri());
                return body == null
                    ? newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "")
                    : newFixedLengthResponse(Response.Status.OK, "application/octet-stream", body);
            }
        };
        // The second argument makes the server threads daemons, so they cannot keep the JVM
        // running.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        // The app builds its networking the same way, by reflection from a Context.
        final Constructor<?> constructor = Class.forName("fi.selbenix.ads.AppdataNetworking").getDeclaredConstructor(Context.class);
        constructor.setAccessible(true);
        final IAppdataNetworking networking = (IAppdataNetworking) constructor.newInstance((Context) RuntimeEnvironment.getApplication());
        fetch = new Fetch(folder.newFolder("fetch"), folder.newFolder("temp"), networking);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getListeningPort() + path;
    }

    /** Starts the download and runs the main looper until it ends: true on success, null on timeout. */
    private Boolean download(String manifestPath, File manifestFile, File filesDir) throws InterruptedException {
        // A one-element array lets the anonymous delegate write the outcome; null means no
        // callback has come yet.
        final Boolean[] result = new Boolean[1];
        fetch.startDownloadingManifest(url(manifestPath), manifestFile.getPath(), filesDir.getPath(), new Download.DownloadDelegate() {
            @Override
            public void onDownloadFail(Download download, Exception exception) {
                result[0] = false;
            }

            @Override
            public void onDownloadSuccess(Download download) {
                result[0] = true;
            }

            @Override
            public void onFileDownloadedToRelativePath(Download download, String path) { }

            @Override
            public void onDownloadProgress(Download download, long current, long total) { }
        });
        // Up to 1000 rounds of 10 ms, about ten seconds, each idling the main looper so callbacks
        // posted there get to run.
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result[0];
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadsTheManifestFilesIntoPlace() throws Exception {
        final File filesDir = new File(folder.getRoot(), "pack-assets");
        // Comparing with true also fails on a timeout, when download returns null.
        assertEquals(true, download("/pack/manifest.json", new File(folder.getRoot(), "pack.manifest"), filesDir));

        assertEquals("body{}", read(new File(filesDir, "site.css")));
        assertEquals("<svg/>", read(new File(filesDir, "img/logo.svg")));
        // The manifest itself is written to the path given for it.
        assertTrue(new File(folder.getRoot(), "pack.manifest").isFile());
    }

    @Test
    public void copiesAFileAnotherManifestHasOnDisk() throws Exception {
        assertEquals(true, download("/pack/manifest.json", new File(folder.getRoot(), "pack.manifest"), new File(folder.getRoot(), "pack")));
        final File otherDir = new File(folder.getRoot(), "other");
        assertEquals(true, download("/other/manifest.json", new File(folder.getRoot(), "other.manifest"), otherDir));

        assertEquals("<svg/>", read(new File(otherDir, "copy.svg")));
        // Only one request for the logo, made by the first download: the second took its copy from
        // disk.
        assertEquals(1, requests.get("/pack/img/logo.svg").get());
    }

    @Test
    public void failsWhenAFileHasAnotherSizeThanTheManifestSays() throws Exception {
        final File filesDir = new File(folder.getRoot(), "bad");
        assertEquals(false, download("/bad/manifest.json", new File(folder.getRoot(), "bad.manifest"), filesDir));

        // The mismatched file is not left in the files folder.
        assertFalse(new File(filesDir, "site.css").exists());
    }
}
