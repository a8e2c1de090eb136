/*
 * Exercises the whole issue path against a local HTTP server. The server serves an issue XML and a
 * tar of AES-encrypted page JPEGs, and a LibraryIssue downloads and processes them while the
 * delegate records each callback. The prepared issue's intent then opens the reading activity, and
 * its bookmark button is toggled. The test relies on the KEY and IV being shared by the encryption
 * in servePackage and the decryptor the delegate hands out. It also stores a last-page preference
 * before the activity opens, and the Maggio singleton is reset after each test.
 */
package fi.selbenix.maggio.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway;
import fi.selbenix.maggio.reader.loading.CryptorDataProcessor;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.maggio.reader.util.StringUtils;
import fi.selbenix.maggio.reader.view.SpreadView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fi.iki.elonen.NanoHTTPD;

/**
 * Downloads an issue from a local server through LibraryIssue, decrypts and processes it, opens
 * the reading screen at the last page read and bookmarks the page shown.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueReadingActivityTest {
    /**
     * 32 hex characters give a 16-byte AES key; the IV is also 16 bytes, one AES block.
     */
    private static final String KEY = "000102030405060708090a0b0c0d0e0f";
    private static final String IV = "0f0e0d0c0b0a09080706050403020100";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Request path to response body, read by the server thread.
     */
    private final Map<String, byte[]> mFiles = new HashMap<>();
    /**
     * Load delegate callbacks in the order they arrived; downloads in progress and resumed
     * downloads are not recorded.
     */
    private final List<String> mEvents = new ArrayList<>();
    /**
     * In-memory bookmark store with entries of the form "issueUuid/page/title".
     */
    private final List<String> mBookmarks = new ArrayList<>();
    private NanoHTTPD mServer;

    /**
     * The server is null if a test failed before servePackage. Invalidating the singleton lets the
     * next test configure Maggio afresh.
     */
    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop();
        }
        Maggio.invalidateInstance();
    }

    /**
     * The preview path matches the tar entry name pages/<guid>.jpg written below.
     */
    private static String page(String guid) {
        return "<page><guid>" + guid + "</guid><verticalpage width=\"800\" height=\"1200\"><ppreview>file://pages/" + guid
                + ".jpg</ppreview></verticalpage></page>";
    }

    /**
     * Builds an issue with one item of three pages. Each page's JPEG is encrypted separately with
     * the same cipher, so every doFinal starts again from the IV.
     */
    private void servePackage() throws Exception {
        String xml = "<issue guid=\"g\" use_spreads=\"0\" maximum_zoom_factor=\"2\" metadata_version=\"1\" package_version=\"1\">"
                + "<issuedescription>Daily</issuedescription><items><item><id>a</id><title>News</title>"
                + page("p1") + page("p2") + page("p3") + "</item></items></issue>";
        mFiles.put("/issue.xml", xml.getBytes(StandardCharsets.UTF_8));
        // NoPadding rejects input that is not a whole number of 16-byte blocks, hence the rounding
        // below.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(StringUtils.hexStringToByteArray(KEY), "AES"),
                new IvParameterSpec(StringUtils.hexStringToByteArray(IV)));
        ByteArrayOutputStream tarBytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(tarBytes)) {
            for (String guid : new String[]{"p1", "p2", "p3"}) {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                Bitmap.createBitmap(80, 120, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
                // Padded to whole AES blocks, as packages are.
                byte[] encrypted = cipher.doFinal(Arrays.copyOf(jpeg.toByteArray(), (jpeg.size() + 15) / 16 * 16));
                TarArchiveEntry entry = new TarArchiveEntry("pages/" + guid + ".jpg");
                entry.setSize(encrypted.length);
                tar.putArchiveEntry(entry);
                tar.write(encrypted);
                tar.closeArchiveEntry();
            }
        }
        mFiles.put("/issue.tar", tarBytes.toByteArray());
        // Port 0 lets the system choose a free port, which is later read back with
        // getListeningPort.
        mServer = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                byte[] data = mFiles.get(session.getUri());
                if (data == null) {
                    // Any path not in mFiles gets a 404 with an empty body.
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
                }
                return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", new ByteArrayInputStream(data), data.length);
            }
        };
        // The true flag makes the server threads daemons.
        mServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    /**
     * Polls up to 1000 times with 10 ms pauses, about 10 seconds, and runs pending main-looper
     * tasks each round so that posted callbacks can fire. The final assert fails the test if the
     * condition never held.
     */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /**
     * Grants the network permissions the download needs and builds the AdManager by reflection,
     * because its networking class and factory method are not public. It configures the Maggio
     * singleton with the default display and installs an in-memory bookmarks gateway.
     */
    private Maggio configureMaggio(Application application) throws Exception {
        shadowOf(application).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        Constructor<?> networking = Class.forName("fi.selbenix.ads.AppdataNetworking").getDeclaredConstructor(Context.class);
        networking.setAccessible(true);
        // The app makes both by reflection too.
        Method create = AdManager.class.getDeclaredMethod("create", Application.class, String.class, StorageOption.class,
                IAppdataNetworking.class, boolean.class);
        create.setAccessible(true);
        AdManager adManager = (AdManager) create.invoke(null, application, "test", StorageOption.INTERNAL,
                networking.newInstance(application), false);
        Display display = ((WindowManager) application.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Maggio.configureInstance(adManager, display, application);
        Maggio maggio = Maggio.getInstance();
        // Lookups and removals match on the prefix "uuid/page/", so the title is ignored. The
        // trailing slash keeps page 1 from matching page 12.
        maggio.setBookmarksGateway(new BookmarksGateway() {
            @Override
            public void addBookmark(int pageNumber, String title, String issueUuid, BookmarksGatewayCallback completion) {
                mBookmarks.add(issueUuid + "/" + pageNumber + "/" + title);
                // The callback completes synchronously with success.
                completion.onRequestFinished(true);
            }

            @Override
            public void removeBookmark(int pageNumber, String issueUuid, BookmarksGatewayCallback completion) {
                mBookmarks.removeIf(bookmark -> bookmark.startsWith(issueUuid + "/" + pageNumber + "/"));
                completion.onRequestFinished(true);
            }

            @Override
            public boolean isPageBookmarked(int pageNumber, String issueUuid) {
                return mBookmarks.stream().anyMatch(bookmark -> bookmark.startsWith(issueUuid + "/" + pageNumber + "/"));
            }
        });
        return maggio;
    }

    private LibraryIssue.LoadDelegate delegate() {
        return new LibraryIssue.LoadDelegate() {
            @Override
            public DataProcessor dataProcessorForLibraryIssue(LibraryIssue issue, boolean forExeProcessing) {
                // Called with the IV first and the key second, the same values that encrypted the
                // pages.
                return CryptorDataProcessor.newAESNoPaddingDecryptor(IV, KEY);
            }

            @Override
            public void libraryIssueReadyForPresentationPreparation(LibraryIssue issue) {
                mEvents.add("ready");
            }

            @Override
            public void libraryIssueLoadFailed(LibraryIssue issue, Exception e) {
                // The exception text goes into the event list, so a failure shows up in the order
                // assertion.
                mEvents.add("failed " + e);
            }

            @Override
            public void libraryIssueStartedDownload(LibraryIssue issue) {
                mEvents.add("started");
            }

            @Override
            public void libraryIssueDownloadCompleted(LibraryIssue issue) {
                mEvents.add("downloaded");
            }

            @Override
            public void libraryIssueDownloadProgressed(LibraryIssue issue, long bytesRead, long bytesTotal) {
            }

            @Override
            public void libraryIssueFinishedProcessing(LibraryIssue issue) {
                mEvents.add("processed");
            }

            @Override
            public void libraryIssueResumedDownload(LibraryIssue issue) {
            }
        };
    }

    @Test
    public void downloadedIssueOpensAtLastPageReadAndBookmarksTheShownPage() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        servePackage();
        Maggio maggio = configureMaggio(application);
        // The stored value is a zero-based page index under the key prefix plus the issue id. The
        // value 1 means the second page, which becomes page 2 in the bookmark below.
        AndroidVersionUtils.legacyPreferences(application).edit().putInt(Maggio.KEY_LAST_PAGE_INDEX + "id-1", 1).commit();

        // Each issue gets its own folder, which serves as its base path.
        LibraryIssue issue = maggio.createLibraryIssue("id-1", folder.newFolder("id-1"));
        issue.setLoadDelegate(delegate());
        String base = "http://127.0.0.1:" + mServer.getListeningPort();
        // Both URLs point at the local server's port.
        issue.startDownload(new URL(base + "/issue.tar"), new URL(base + "/issue.xml"), 1, 1, "phone", null, null, true);
        waitUntil(() -> mEvents.contains("processed"));
        // This is the only order of callbacks accepted: started, downloaded, ready, then
        // processed.
        assertEquals(Arrays.asList("started", "downloaded", "ready", "processed"), mEvents);
        assertTrue(issue.getLoadState().isDoneDownloading());
        // Processing writes a thumbnail file under the issue's base path.
        assertTrue(new File(issue.getBasePath(), "thumbnails/0-portrait.jpg").exists());

        List<LibraryIssue> prepared = new ArrayList<>();
        // A preparation failure becomes an AssertionError carrying the cause.
        issue.startPreparingForPresentation(new LibraryIssue.PreparationListener() {
            @Override
            public void onLibraryIssuePrepared(LibraryIssue libraryIssue) {
                prepared.add(libraryIssue);
            }

            @Override
            public void onLibraryIssuePreparationFailed(LibraryIssue libraryIssue, Exception e) {
                throw new AssertionError(e);
            }
        });
        waitUntil(() -> !prepared.isEmpty());

        Intent intent = issue.intentForReadingActivity(application, null);
        IssueReadingActivity activity = Robolectric.buildActivity(IssueReadingActivity.class, intent).setup().get();
        // Running the main looper lets the activity's posted layout work finish before the view
        // tree is searched.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        assertTrue(count(root, SpreadView.class) >= 2);

        // The last page read was the second one.
        View bookmarkButton = find(root, ImageButton.class);
        assertNotNull(bookmarkButton);
        bookmarkButton.performClick();
        // The entry is the issue id, the one-based page 2 and a title made from the issue
        // description "Daily". The second click removes it again through the prefix match.
        assertEquals(Arrays.asList("id-1/2/Daily, page 2"), mBookmarks);
        bookmarkButton.performClick();
        assertTrue(mBookmarks.isEmpty());
    }

    /**
     * Counts the view itself when it matches, then adds the counts from every descendant,
     * recursing through view groups.
     */
    private static int count(View view, Class<?> type) {
        int count = type.isInstance(view) ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += count(((ViewGroup) view).getChildAt(i), type);
            }
        }
        return count;
    }

    /**
     * Pre-order depth-first search that returns the first match, or null if the subtree has none.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
