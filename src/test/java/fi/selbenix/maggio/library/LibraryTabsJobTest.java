package fi.selbenix.maggio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import fi.selbenix.booklibraryui.BookLibraryController;
import fi.selbenix.editions.internal.service.IssueDownloader;
import fi.selbenix.maggio.library.billing.ProductDetailActivity;
import fi.selbenix.maggio.library.books.BooksContainerFragment;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.paywall.PaywallViewPresenterHolder;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.maggio.library.ui.LibraryPageAdapter;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.view.SpreadView;
import fi.selbenix.stubserver.LocalServer;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The library group's other tabs and the books group, from the start with the books-iap.json
 * overlay (the default Library group, a Books group, Settings): the Dailies products tab (a free
 * issue's download started and cancelled by a second tap), the Weeklies tab (a paid issue's tap
 * opens the store page, which answers unpaid), the Papers springboard (a cover leads to its tab;
 * the weekly pick asks to sign in and the server refuses the weekly to a daily reader; the daily
 * pick opens the reader at its page), Downloads (Delete with nothing selected does nothing, then
 * one of two is deleted), the About web tab and the Books group.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h800dp")
public class LibraryTabsJobTest {
    /**
     * The issue ids the downloader is asked about. FREE is the one started by tapping "Daily, 1
     * May 2024". WEEKLY_18 is the one started after signing in from the "Island life" pick.
     */
    private static final UUID FREE = UUID.fromString("c457cce7-950a-4cb8-ab6b-be283dbc97f7");
    private static final UUID WEEKLY_18 = UUID.fromString("e9ffd241-fb27-47d9-ba47-e68b3e38af9d");

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start("books-iap.json");
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void productsSpringboardStoreDownloadsWebAndBooks() throws Exception {
        AppLaunch launch = new AppLaunch();
        LibraryActivity library = launch.run();
        // The launch's error code is in the message when the library did not start.
        assertNotNull("no library, error " + launch.errorCode, library);
        View decor = library.getWindow().getDecorView();

        // Dailies: the newest daily featured, the older ones below; the free one's download is
        // shown starting, and a second tap cancels it.
        List<String> dailies = List.of("Daily, 3 May 2024", "Daily, 2 May 2024", "Daily, 1 May 2024");
        showTab(library, "Dailies", dailies.get(2));
        launch.save(library, "tabs-1-dailies");
        assertTrue(onScreen(decor).containsAll(dailies));
        View free = text(decor, "Daily, 1 May 2024");
        AppLaunch.clickNearest(free);
        // One idle of the main looper handles the tap. The progress and the downloader are then
        // read before the download can finish.
        shadowOf(Looper.getMainLooper()).idle();
        View progress = cell(free).findViewById(R.id.m_progress);
        assertTrue(progress.isShown() && IssueDownloader.INSTANCE.isIssueDownloading(FREE));
        launch.save(library, "tabs-2-downloading");
        AppLaunch.clickNearest(free);
        // The second tap's cancel is waited on until the progress view is hidden, then checked
        // against the downloader too.
        AppLaunch.loopUntil(() -> !progress.isShown());
        assertFalse(progress.isShown() || IssueDownloader.INSTANCE.isIssueDownloading(FREE));
        // The cancelled download opened nothing.
        assertNull(shadowOf(library).getNextStartedActivity());

        // Weeklies: the paid issue with store products opens the store page; Play Billing has no
        // store here, so it answers that the subscriptions could not be loaded, and closes.
        showTab(library, "Weeklies", "Weekly 17/2024");
        AppLaunch.clickNearest(text(decor, "Weekly 17/2024"));
        ProductDetailActivity store = Robolectric.buildActivity(ProductDetailActivity.class,
                started(library, ProductDetailActivity.class)).setup().get();
        launch.save(store, "tabs-3-store");
        assertTrue(AppLaunch.texts(store.getWindow().getDecorView()).containsAll(List.of("Store", "Sign in")));
        AppLaunch.loopUntil(store::isFinishing);
        assertEquals("Subscriptions could not be loaded.", ShadowToast.getTextOfLatestToast());
        assertTrue(store.isFinishing());

        // Papers: a cover per products tab and the editorial picks; a cover leads to its tab.
        showTab(library, "Papers", "Editor's picks");
        launch.save(library, "tabs-4-papers");
        assertTrue(onScreen(decor).containsAll(List.of("Selbenix Daily", "Selbenix Weekly", "Home win in the derby", "Island life")));
        AppLaunch.clickNearest(text(decor, "Selbenix Weekly"));
        AppLaunch.loopUntil(() -> AppLaunch.drawFrame(library) && shows(decor, "Weeklies"));
        assertTrue(shows(decor, "Weeklies"));

        // The weekly pick (no store products) asks to sign in; the reader signed in holds only
        // the daily, so the server refuses the weekly's download and nothing opens.
        showTab(library, "Papers", "Island life");
        AppLaunch.clickNearest(text(decor, "Island life"));
        Intent signIn = started(library, LoginActivity.class);
        AppLaunch.loopUntil(() -> AppLaunch.drawFrame(library) && shows(decor, "Latest issues"));
        assertTrue(shows(decor, "Latest issues")); // the first tab holding the weekly
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, signIn).setup().get();
        ((EditText) login.findViewById(R.id.m_email)).setText("reader@example.com");
        ((EditText) login.findViewById(R.id.m_password)).setText("daily-reader-1");
        AppLaunch.visibleButton(login.getWindow().getDecorView(), "Sign In").performClick();
        AppLaunch.loopUntil(login::isFinishing);
        // Robolectric delivers no activity result on its own. The login's result code and intent
        // are handed to the library as the answer to the sign-in intent, and the weekly's download
        // starts from that.
        shadowOf(library).receiveResult(signIn, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertTrue(IssueDownloader.INSTANCE.isIssueDownloading(WEEKLY_18));
        AppLaunch.loopUntil(() -> !IssueDownloader.INSTANCE.isIssueDownloading(WEEKLY_18));
        launch.save(library, "tabs-5-weekly-refused");
        assertNull(shadowOf(library).getNextStartedActivity());
        // Refusals of downloads started outside this screen (push, bookmarks) reach its paywall.
        assertNotNull(PaywallViewPresenterHolder.INSTANCE.getPaywallViewPresenter());

        // The daily pick opens the reader at the picked page.
        showTab(library, "Papers", "Home win in the derby");
        AppLaunch.clickNearest(text(decor, "Home win in the derby"));
        IssueReadingActivity reader = Robolectric.buildActivity(IssueReadingActivity.class,
                started(library, IssueReadingActivity.class)).setup().get();
        // The reader counts as ready only when the counter shows page 3 of 3 and a spread image
        // holds a decoded bitmap on screen. Until then the screenshot would show an empty spread.
        AppLaunch.loopUntil(() -> AppLaunch.drawFrame(reader) && AppLaunch.texts(reader.getWindow().getDecorView()).contains("Daily, 3 May 2024  3/3")
                && all(reader.getWindow().getDecorView()).stream().anyMatch(v -> v.getParent() instanceof SpreadView
                        && ((ImageView) v).getDrawable() instanceof BitmapDrawable && AppLaunch.leftEdgeOnScreen(v)));
        launch.save(reader, "tabs-6-pick-read");
        assertTrue(AppLaunch.texts(reader.getWindow().getDecorView()).contains("Daily, 3 May 2024  3/3"));
        reader.onBackPressed();
        // The system resumes the library when the reader closes.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(library);
        ReflectionHelpers.callInstanceMethod(Activity.class, library, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "reader closed"));

        // The free daily downloads to the end this time.
        showTab(library, "Dailies", "Daily, 1 May 2024");
        AppLaunch.clickNearest(text(decor, "Daily, 1 May 2024"));
        // Only the reader's start is waited on. The Downloads tab below expects this daily to be
        // listed there.
        started(library, IssueReadingActivity.class);

        // Downloads: both; Delete stays disabled with nothing selected and a tap on it deletes
        // nothing; the free daily selected and deleted leaves the other.
        showTab(library, "Downloads", "Daily, 1 May 2024");
        AppLaunch.loopUntil(() -> AppLaunch.drawFrame(library) && onScreen(decor).contains(dailies.get(0)));
        launch.save(library, "tabs-7-downloads");
        assertTrue(onScreen(decor).containsAll(List.of(dailies.get(0), dailies.get(2))));
        // The weekly was refused, so it must not be among the downloads.
        assertFalse(onScreen(decor).contains("Weekly 18/2024"));
        shown(decor, R.id.m_toolbar_delete_items_button).performClick();
        View delete = shown(decor, R.id.m_toolbar_delete_items_delete_button);
        assertFalse(delete.isEnabled());
        // Delete is tapped while disabled, to prove that such a tap deletes nothing. touch() is
        // used because performClick would fire the listener anyway.
        touch(delete);
        AppLaunch.loopUntil(() -> AppLaunch.drawFrame(library));
        assertTrue(onScreen(decor).containsAll(List.of(dailies.get(0), dailies.get(2))));
        AppLaunch.clickNearest(text(decor, "Daily, 1 May 2024"));
        // A cell tapped in selection mode is selected, which enables Delete.
        assertTrue(delete.isEnabled());
        touch(delete);
        AppLaunch.loopUntil(() -> AppLaunch.drawFrame(library) && !onScreen(decor).contains(dailies.get(2)));
        launch.save(library, "tabs-8-deleted");
        assertFalse(onScreen(decor).contains(dailies.get(2)));
        assertTrue(onScreen(decor).contains(dailies.get(0)));

        // About: the web tab loads the publisher's page.
        AppLaunch.clickNearest(AppLaunch.find(decor, "About"));
        WebView[] page = new WebView[1];
        // The web view goes out of the lambda through the array. The wait ends only once the page
        // is found and has been told to load a URL.
        AppLaunch.loopUntil(() -> AppLaunch.drawFrame(library) && shows(decor, "About") && (page[0] = webView(decor)) != null && shadowOf(page[0]).getLastLoadedUrl() != null);
        launch.save(library, "tabs-9-about");
        String url = shadowOf(page[0]).getLastLoadedUrl();
        // The expected URL is built from the running server's base URL, so no host or port is
        // written into the test.
        assertEquals(LocalServer.start().getBaseUrl() + "/web/v1/about.html", url);
        // The URL is fetched here as well, because the shadow web view only records what it was
        // asked to load.
        assertTrue(new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8).contains("<h1>About Selbenix Media</h1>"));

        // Books: the group shows the book library, started with the config's app identifier.
        decor.findViewById(R.id.m_bottom_navigation_bar).findViewById(1).performClick();
        AppLaunch.loopUntil(() -> AppLaunch.drawFrame(library) && books(library) != null);
        launch.save(library, "tabs-10-books");
        assertNotNull(books(library));
        assertEquals("selbenix-books", BookLibraryController.INSTANCE.getAppIdentifier());
    }

    /** Taps the library tab's title and waits until its page has settled and shows the text. */
    private static void showTab(Activity activity, String title, String text) throws InterruptedException {
        View decor = activity.getWindow().getDecorView();
        AppLaunch.clickNearest(AppLaunch.find(decor, title));
        AppLaunch.loopUntil(() -> AppLaunch.drawFrame(activity) && shows(decor, title) && onScreen(decor).contains(text));
    }

    /** The library's pager has settled on the tab with the title. */
    private static boolean shows(View decor, String title) {
        // Only a pager with a LibraryPageAdapter counts, so any other pager on screen is ignored.
        ViewPager pager = (ViewPager) all(decor).stream().filter(v -> v instanceof ViewPager
                && ((ViewPager) v).getAdapter() instanceof LibraryPageAdapter).findFirst().orElse(null);
        // A title match alone holds as soon as the current item changes. The scroll check waits
        // until the page has settled. For example, item 2 at width 480 needs scrollX 960, so views
        // are never read mid-swipe.
        return pager != null && title.equals(pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString())
                && pager.getScrollX() == pager.getCurrentItem() * pager.getWidth();
    }

    /** The next activity started from the library, drawn frame by frame while waiting, of the given class. */
    private static Intent started(Activity activity, Class<? extends Activity> type) throws InterruptedException {
        Intent[] next = new Intent[1];
        // Each pass draws a frame and pops one started intent. The first intent started after the
        // tap is kept, and any other class fails the check below.
        AppLaunch.loopUntil(() -> AppLaunch.drawFrame(activity) && (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertNotNull("nothing started", next[0]);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** The texts shown on the screen. */
    private static List<String> onScreen(View root) {
        List<String> texts = new ArrayList<>();
        for (View view : all(root)) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0 && AppLaunch.leftEdgeOnScreen(view)) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    /** The text view showing the text on the screen. */
    private static View text(View root, String text) {
        return all(root).stream().filter(v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text)
                && AppLaunch.leftEdgeOnScreen(v)).findFirst().orElse(null);
    }

    /** The view with the id shown on the screen. */
    private static View shown(View root, int id) {
        return all(root).stream().filter(v -> v.getId() == id && AppLaunch.leftEdgeOnScreen(v)).findFirst().orElse(null);
    }

    /** The web tab's page (Robolectric lays out and draws no WebView). */
    private static WebView webView(View root) {
        return (WebView) all(root).stream().filter(v -> v instanceof WebView).findFirst().orElse(null);
    }

    private static List<View> all(View view) {
        List<View> views = new ArrayList<>();
        // A view that is not VISIBLE is dropped with its whole subtree. Children of a GONE or
        // INVISIBLE parent never appear, even when they are VISIBLE themselves.
        if (view.getVisibility() == View.VISIBLE) {
            views.add(view);
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(all(((ViewGroup) view).getChildAt(i)));
            }
        }
        return views;
    }

    /** The issue cell holding the view. */
    private static View cell(View view) {
        // Precondition: the view lies inside an issue cell. Otherwise the walk reaches the decor
        // view, whose parent is not a View, and the cast throws.
        while (view.getId() != R.id.m_card_view_wrapper) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static BooksContainerFragment books(LibraryActivity library) {
        return library.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof BooksContainerFragment && f.isResumed() && f.getView() != null && f.getView().isShown())
                .map(f -> (BooksContainerFragment) f).findFirst().orElse(null);
    }

    /** A finger's quick tap on the middle of the view (a disabled view takes it and does nothing). */
    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // Both events share the down time, and the up follows 50 ms later. This is sent through
        // dispatchTouchEvent because performClick runs the listener even on a disabled view, and
        // it would hide what a real tap does.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    }
}
