package fi.selbenix.maggio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonParser;

import fi.selbenix.common.StorageOption;
import fi.selbenix.editions.internal.util.DataStorage;
import fi.selbenix.maggio.library.paywall.PaywallJavascriptInterface;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.stubserver.LocalServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Editions mode from the start (the editions overlay): the library through the editions SDK, with
 * the catalogs of two organisations. The latest editions with their covers (the bare tag `weekly`
 * of the overlay matches nothing: tags are issuer/product), the Products tab, a free edition
 * downloaded and read, a paid one asking for sign-in on the asset pack's sign-in page and read
 * after it, then the edition in Downloads and its bookmarked page in Bookmarks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditionsJobTest {
    private static final String FREE = "Gazette, 2 May 2024";
    private static final String PAID = "Daily, 3 May 2024";
    private static final String WEEKLY = "Weekly 18/2024";

    @BeforeClass
    public static void startServer() throws Exception {
        // The editions-overlay.json overlay puts the app in editions mode from launch.
        LocalServer.start("editions-overlay.json");
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void editionsListedReadSignedInForAndKept() throws Exception {
        AppLaunch launch = new AppLaunch();
        LibraryActivity library = launch.run();
        assertNotNull("no library, error " + launch.errorCode, library);
        Application app = RuntimeEnvironment.getApplication();
        View decor = library.getWindow().getDecorView();

        // Each organisation's catalog came down; the latest editions of both show with covers, and
        // the bare tag added no second Weekly.
        File catalogs = DataStorage.catalogDatabaseDir(app, StorageOption.INTERNAL);
        // One catalog database per organisation must have been written.
        assertTrue(new File(catalogs, "selbenix.sqlite3").isFile());
        assertTrue(new File(catalogs, "northbay.sqlite3").isFile());
        // Only the tab page on screen is read, because the pager's neighbour pages hold other
        // titles.
        assertEquals(List.of(PAID, WEEKLY, FREE), titles(shownTab(library)));
        // The bare tag must not add a second entry, so the title occurs exactly once.
        assertEquals(1, Collections.frequency(AppLaunch.texts(shownTab(library)), WEEKLY));

        // The Products tab: the newest of its products first, the rest by year.
        AppLaunch.clickNearest(AppLaunch.find(decor, "Products"));
        // Each poll draws a frame, which lets the pager move to the Products tab.
        AppLaunch.loopUntil(() -> AppLaunch.drawFrame(library) && shows(library, "2024") && shows(library, WEEKLY));
        launch.save(library, "editions-3-products");
        assertTrue(shows(library, "The long read: island life"));
        assertTrue(shows(library, "2024"));

        // The free edition downloads and opens in the reader.
        AppLaunch.clickNearest(AppLaunch.find(decor, "Latest issues"));
        AppLaunch.loopUntil(() -> AppLaunch.drawFrame(library) && shows(library, PAID));
        AppLaunch.clickNearest(inShownTab(library, FREE));
        IssueReadingActivity reader = read(launch, nextStarted(app), FREE + "  1/2", "editions-4-free-reader");
        reader.onBackPressed();

        // The paid edition asks an unsigned user to sign in: the asset pack's sign-in page.
        AppLaunch.clickNearest(inShownTab(library, PAID));
        AppLaunch.loopUntil(() -> signInPage(decor) != null);
        launch.save(library, "editions-5-sign-in-asked");
        WebView page = signInPage(decor);
        assertNotNull("no sign-in page", page);

        // The page's part (Robolectric runs no script): sign in at the account service with the
        // typed credentials, hand the token to the app, return to the front page.
        String token = authenticate("reader@example.com", "daily-reader-1");
        ((PaywallJavascriptInterface) shadowOf(page).getJavascriptInterface("RichieAndroidPaywallJSI")).postMessage(
                "{\"name\": \"did_sign_in\", \"payload\": {\"email\": \"reader@example.com\", \"userID\": \"reader@example.com\","
                        + " \"userToken\": \"" + token + "\"}}");
        // The callback URL goes to the page's client as a navigation would, and that is what
        // closes the sign-in page.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "maggio-callback:///return-to-frontpage");
        UserProfile profile = UserProfile.newInstance(app);
        // Sign-in is done only when the page is gone, the user name is stored and a JWT is
        // present; the provider's value may be null until then.
        AppLaunch.loopUntil(() -> signInPage(decor) == null && "reader@example.com".equals(profile.getUserName())
                && Provider.getJwtProvider().get() != null && Provider.getJwtProvider().get().getJwt() != null);
        assertTrue("sign-in page still shown", signInPage(decor) == null);

        // Signing in logged the earlier session out first (its downloads went with it); the
        // signed-in holder of daily now gets the paid edition: it downloads and opens.
        AppLaunch.clickNearest(AppLaunch.find(decor, "Latest issues"));
        AppLaunch.loopUntil(() -> AppLaunch.drawFrame(library) && shows(library, PAID));
        AppLaunch.clickNearest(inShownTab(library, PAID));
        reader = read(launch, nextStarted(app), PAID + "  1/3", "editions-6-paid-reader");
        View readerView = reader.getWindow().getDecorView();
        // The first visible ImageButton in the reader is taken as the bookmark button, so an image
        // button laid out before it would be clicked instead.
        ImageButton bookmark = (ImageButton) AppLaunch.firstVisible(readerView, v -> v instanceof ImageButton);
        bookmark.performClick();
        // The button's selected state is waited for, since it turns on only after the tap, not
        // within performClick().
        AppLaunch.loopUntil(bookmark::isSelected);
        assertTrue("bookmark not added", bookmark.isSelected());
        launch.save(reader, "editions-7-paid-bookmarked");
        reader.onBackPressed();

        // The bookmarked page in Bookmarks, the edition in Downloads, each with its image.
        String bookmarkTitle = PAID + ", page 1";
        AppLaunch.clickNearest(AppLaunch.find(decor, "Bookmarks"));
        AppLaunch.loopUntil(() -> AppLaunch.drawFrame(library) && showsWithImage(library, bookmarkTitle));
        launch.save(library, "editions-8-bookmarks");
        assertTrue(showsWithImage(library, bookmarkTitle));

        AppLaunch.clickNearest(AppLaunch.find(decor, "Downloads"));
        AppLaunch.loopUntil(() -> AppLaunch.drawFrame(library) && showsWithImage(library, PAID));
        launch.save(library, "editions-9-downloads");
        assertTrue(showsWithImage(library, PAID));
    }

    /** Opens the reader from the started intent and waits for its first spread to be drawn. */
    private static IssueReadingActivity read(AppLaunch launch, Intent intent, String title, String screen) throws Exception {
        assertEquals(IssueReadingActivity.class.getName(), intent.getComponent().getClassName());
        IssueReadingActivity reader = Robolectric.buildActivity(IssueReadingActivity.class, intent).setup().get();
        View view = reader.getWindow().getDecorView();
        // A spread shows two pages, and fewer means the first spread has not been drawn yet.
        AppLaunch.loopUntil(() -> AppLaunch.drawnPages(view) == 2);
        assertEquals(2, AppLaunch.drawnPages(view));
        assertTrue(AppLaunch.texts(view).contains(title));
        launch.save(reader, screen);
        return reader;
    }

    /** The token the account service answers for the credentials, as the sign-in page's script gets it. */
    private static String authenticate(String email, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(LocalServer.start().getBaseUrl() + "/dist/authenticate").openConnection();
        // Basic auth is Base64 of "email:password" in UTF-8: "a:b" becomes "YTpi".
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((email + ":" + password).getBytes(StandardCharsets.UTF_8)));
        String answer = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A reply without maggio_bearer_token fails here with an exception.
        return JsonParser.parseString(answer).getAsJsonObject().get("maggio_bearer_token").getAsString();
    }

    /** Edition titles (the views' R.id.m_name) under the view. */
    private static List<String> titles(View view) {
        List<String> titles = new ArrayList<>();
        // Views are walked depth-first, so titles come in layout order; title views not shown are
        // skipped.
        if (view.getId() == R.id.m_name && view.isShown()) {
            titles.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            titles.addAll(titles(((ViewGroup) view).getChildAt(i)));
        }
        return titles;
    }

    /** The shown web view holding the asset pack's sign-in page, or null. */
    private static WebView signInPage(View decor) {
        // The sign-in page is recognised by the text of the data last loaded into the web view.
        return (WebView) AppLaunch.firstVisible(decor, v -> v instanceof WebView && shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null
                && shadowOf((WebView) v).getLastLoadDataWithBaseURL().data.contains("Sign in with your Selbenix account"));
    }

    private static Intent nextStarted(Application app) throws InterruptedException {
        Intent[] next = new Intent[1];
        // Each call takes the next intent off Robolectric's queue, so the array keeps the one that
        // ended the wait.
        AppLaunch.loopUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertNotNull("nothing started", next[0]);
        return next[0];
    }

    /** The tab page now on screen (the pager keeps its neighbours laid out beside it). */
    private static View shownTab(Activity activity) {
        View pager = AppLaunch.firstVisible(activity.getWindow().getDecorView(), v -> v instanceof androidx.viewpager.widget.ViewPager);
        for (int i = 0; pager != null && i < ((ViewGroup) pager).getChildCount(); i++) {
            View child = ((ViewGroup) pager).getChildAt(i);
            // The shown page has its left edge at screen x 0, with its neighbours a page width to
            // either side.
            if (AppLaunch.screenLeft(child) == 0) {
                return child;
            }
        }
        return null;
    }

    private static boolean shows(Activity activity, String text) {
        return inShownTab(activity, text) != null;
    }

    /** The shown tab lists the title, and its images have loaded. */
    private static boolean showsWithImage(Activity activity, String title) {
        View tab = shownTab(activity);
        // At least one image must exist, so a tab still without images does not pass, and every
        // image must hold a bitmap rather than a placeholder.
        return tab != null && AppLaunch.texts(tab).contains(title) && AppLaunch.firstVisible(tab, v -> v.getId() == R.id.m_image) != null
                && AppLaunch.firstVisible(tab, v -> v.getId() == R.id.m_image && !(((ImageView) v).getDrawable() instanceof BitmapDrawable)) == null;
    }

    private static View inShownTab(Activity activity, String text) {
        View tab = shownTab(activity);
        return tab == null ? null : AppLaunch.find(tab, text);
    }
}
