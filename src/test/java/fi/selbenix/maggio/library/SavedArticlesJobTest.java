package fi.selbenix.maggio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.core.widget.NestedScrollView;

import fi.selbenix.maggio.library.entitlements.JWT;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.paywall.PaywallJavascriptInterface;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.LaunchActivity;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.stubserver.LocalServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Saved articles, the news paywall and meter and the welcome screen, from the launched app with
 * the saved-articles.json overlay (a welcome screen at launch, the article top bar, two free
 * stories a month): the welcome page is skipped; a save while signed out asks to sign in; the
 * user without products signs in on that page and gets the paywall over a paid story, uses the
 * two free stories of the meter and gets the paywall at the third; the holder of `daily` signs
 * in on the form, reads the paid story, saves one story from the feed and one from its article
 * (opened from a link, where the welcome page is not shown again), and unsaves one in the Saved
 * tab. Robolectric runs no JavaScript: the test does the pages' part (their links, the sign-in
 * page's bridge message).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavedArticlesJobTest {
    private static final String FREE = "Late goal decides the derby";
    private static final String LINKED = "Harbour bridge opens to walkers and cyclists";
    private static final String PAID = "Council agrees on next year's budget";
    private static final String PAYWALL = "This story is for subscribers";
    private static final String SIGN_IN = "Sign in with your Selbenix account";

    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = LocalServer.start("saved-articles.json");
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void savedArticlesMeterPaywallAndWelcome() throws Exception {
        // An error no subscriber handles goes to the main thread's handler: on a device the app
        // stops there.
        List<Throwable> uncaught = new ArrayList<>();
        // Errors nobody else catches are recorded here instead of stopping the run, and the last
        // assertion requires none. The handler stays set on the test thread after the test.
        Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> uncaught.add(error));
        AppLaunch launch = new AppLaunch();
        LibraryActivity library = launch.run();
        assertNotNull("no library screen, error " + launch.errorCode, library);
        View decor = library.getWindow().getDecorView();
        View tabs = decor.findViewById(R.id.m_bottom_navigation_bar);

        // The welcome page shows over the library; its link skips it.
        AppLaunch.loopUntil(() -> page(decor, "Welcome to Selbenix") != null);
        launch.save(library, "saved-1-welcome");
        follow(page(decor, "Welcome to Selbenix"), "maggio-callback:///skip-screen");
        AppLaunch.loopUntil(() -> AppLaunch.shownWebViews(decor).isEmpty());
        assertTrue(AppLaunch.shownWebViews(decor).isEmpty());

        // Signed out, a save asks to sign in: the sign-in page, and nothing is saved.
        tabs.findViewById(1).performClick();
        AppLaunch.loopUntil(() -> AppLaunch.find(decor, FREE) != null);
        AppLaunch.tap(AppLaunch.itemLabel(AppLaunch.find(decor, FREE), "Save"));
        AppLaunch.loopUntil(() -> page(decor, SIGN_IN) != null);
        launch.save(library, "saved-2-sign-in-asked");
        assertNotNull(page(decor, SIGN_IN));
        // The saved list is null until the app has read it, so both null and empty mean nothing
        // was saved.
        assertTrue(savedIds() == null || savedIds().isEmpty());

        // The user without products signs in there (the page's script signs in at the account
        // service and posts the result to the app), and the page closes.
        WebView signIn = page(decor, SIGN_IN);
        // The test fetches the bearer token over HTTP with Basic credentials, as the page's script
        // would, then hands it to the app in the bridge message.
        String token = new JSONObject(get("/dist/authenticate", "Basic " + Base64.getEncoder().encodeToString(
                "news-reader@example.com:news-reader-1".getBytes(StandardCharsets.UTF_8)))).getString("maggio_bearer_token");
        ((PaywallJavascriptInterface) shadowOf(signIn).getJavascriptInterface("RichieAndroidPaywallJSI")).postMessage(
                "{\"name\": \"did_sign_in\", \"payload\": {\"email\": \"news-reader@example.com\","
                        + " \"userID\": \"news-reader@example.com\", \"userToken\": \"" + token + "\"}}");
        // Signing in ends when the stored JWT's subject is this user, not when the message is
        // posted.
        AppLaunch.loopUntil(() -> signedIn("news-reader@example.com"));
        follow(signIn, "maggio-callback:///skip-screen");
        AppLaunch.loopUntil(() -> AppLaunch.shownWebViews(decor).isEmpty());

        // Signed in without products: the paid story opens under the paywall.
        open(decor, PAID, "selbenix-1003");
        AppLaunch.loopUntil(() -> page(decor, PAYWALL) != null);
        launch.save(library, "saved-3-no-access-paywall");
        assertNotNull(page(decor, PAYWALL));
        AppLaunch.closePages(library);

        // The meter: two free stories, each used on the meter page over the story, then the
        // paywall.
        String[][] metered = {{"Summer ferries start a week early", "selbenix-1007"},
                {"Old post office becomes a library", "selbenix-1008"}};
        // `left` has one more entry than `metered`. Entry i is the count shown before story i, and
        // entry i+1 the count after it uses the meter. With two stories the indexes run 0 to 2.
        String[] left = {"2 free stories left this month", "1 free story left this month", "0 free stories left this month"};
        for (int i = 0; i < metered.length; i++) {
            String id = metered[i][1];
            open(decor, metered[i][0], id);
            // The values go into locals that do not change, so the lambdas below can capture them.
            String before = left[i];
            AppLaunch.loopUntil(() -> meterPage(decor, id) != null && AppLaunch.find(decor, before) != null);
            launch.save(library, "saved-4-meter-" + (i + 1));
            assertNotNull(AppLaunch.find(decor, before));
            // Following the ask-permission link spends one free story. The meter page must then
            // close and the lower count show.
            follow(meterPage(decor, id), "maggio-callback:///ask-permission");
            String after = left[i + 1];
            AppLaunch.loopUntil(() -> meterPage(decor, id) == null && AppLaunch.find(decor, after) != null);
            assertNotNull(AppLaunch.find(decor, after));
            AppLaunch.closePages(library);
        }
        open(decor, "Marathon route passes the harbour", "selbenix-1009");
        AppLaunch.loopUntil(() -> page(decor, PAYWALL) != null);
        launch.save(library, "saved-5-meter-used-up");
        assertNotNull(page(decor, PAYWALL));
        // With the meter used up, the third story gets the paywall and no meter page.
        assertEquals(null, meterPage(decor, "selbenix-1009"));
        AppLaunch.closePages(library);

        // Sign out, then the holder of daily signs in on the form.
        tabs.findViewById(3).performClick();
        AppLaunch.loopUntil(() -> AppLaunch.visibleButton(decor, "Sign out") != null);
        AppLaunch.visibleButton(decor, "Sign out").performClick();
        AppLaunch.loopUntil(() -> AppLaunch.visibleButton(decor, "Sign in") != null);
        AppLaunch.visibleButton(decor, "Sign in").performClick();
        Intent request = started(library, LoginActivity.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
        ((EditText) login.findViewById(R.id.m_email)).setText("reader@example.com");
        ((EditText) login.findViewById(R.id.m_password)).setText("daily-reader-1");
        ViewGroup buttons = login.findViewById(R.id.m_top_buttons);
        // The form is sent by the last button in the top row.
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        AppLaunch.loopUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Robolectric does not pass a result between activities built by hand, so the login result
        // is given back to the library screen here.
        shadowOf(library).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        AppLaunch.loopUntil(() -> AppLaunch.visibleButton(decor, "Sign out") != null && signedIn("reader@example.com"));

        // The holder reads the paid story: no paywall.
        tabs.findViewById(1).performClick();
        open(decor, PAID, "selbenix-1003");
        // Nothing on screen signals that no paywall is coming. Two seconds of wall time pass so
        // that a late paywall would already be shown when the null check runs.
        long settled = System.currentTimeMillis() + 2000;
        AppLaunch.loopUntil(() -> System.currentTimeMillis() > settled);
        launch.save(library, "saved-6-holder-reads");
        assertEquals(null, page(decor, PAYWALL));
        AppLaunch.closePages(library);

        // A save from the feed, after the other tabs.
        AppLaunch.tap(AppLaunch.itemLabel(AppLaunch.find(decor, FREE), "Save"));
        AppLaunch.loopUntil(() -> savedIds() != null && savedIds().contains("selbenix-1002"));
        // Only the save made while signed in counts. The earlier signed-out tap left nothing, so
        // the list holds exactly one id.
        assertEquals(List.of("selbenix-1002"), List.copyOf(savedIds()));
        assertTrue(AppLaunch.shownWebViews(decor).isEmpty());

        // A link to a story opens it in the app (a new library screen, without the welcome page),
        // and its top bar's bookmark saves it.
        LaunchActivity linkLaunch = Robolectric.buildActivity(LaunchActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(server.getBaseUrl() + "/article/selbenix-1001"))).setup().get();
        Intent linked = started(linkLaunch, LibraryActivity.class);
        LibraryActivity library2 = Robolectric.buildActivity(LibraryActivity.class, linked).setup().get();
        View decor2 = library2.getWindow().getDecorView();
        AppLaunch.loopUntil(() -> shown(decor2.findViewById(R.id.m_appbar_bookmark_button)));
        View bookmark = decor2.findViewById(R.id.m_appbar_bookmark_button);
        launch.save(library2, "saved-7-linked-article");
        assertTrue(shown(bookmark));
        assertEquals(null, page(decor2, "Welcome to Selbenix"));
        AppLaunch.tap(bookmark);
        // The saved list is read through Provider, so saves from either library screen show up in
        // the same set.
        AppLaunch.loopUntil(() -> savedIds().contains("selbenix-1001"));
        launch.save(library2, "saved-8-bookmarked");
        assertTrue(savedIds().containsAll(List.of("selbenix-1001", "selbenix-1002")));

        // The Saved tab lists both; one is unsaved there.
        AppLaunch.tap(decor2.findViewById(R.id.m_appbar_back_button));
        // Back closes the article. The bookmark button hides again once the library is shown.
        AppLaunch.loopUntil(() -> !shown(decor2.findViewById(R.id.m_appbar_bookmark_button)));
        View tabs2 = decor2.findViewById(R.id.m_bottom_navigation_bar);
        tabs2.findViewById(4).performClick();
        // The wait also requires PAID to be absent, so the assertions do not run against a list
        // that is still filling.
        AppLaunch.loopUntil(() -> savedList(decor2).containsAll(List.of(LINKED, FREE)) && !savedList(decor2).contains(PAID));
        launch.save(library2, "saved-9-saved-tab");
        assertTrue(savedList(decor2).containsAll(List.of(LINKED, FREE)));
        assertFalse(savedList(decor2).contains(PAID));
        // On an item that is already saved, the same Save label unsaves it.
        AppLaunch.tap(AppLaunch.itemLabel(AppLaunch.find(decor2, FREE), "Save"));
        AppLaunch.loopUntil(() -> !savedList(decor2).contains(FREE));
        launch.save(library2, "saved-10-unsaved");
        assertEquals(List.of("selbenix-1001"), List.copyOf(savedIds()));
        assertTrue(savedList(decor2).contains(LINKED));
        assertFalse(savedList(decor2).contains(FREE));
        assertEquals(List.of(), uncaught);
    }

    /** The app holds the user's token (the one the saved-articles list sends). */
    private static boolean signedIn(String user) {
        // The JWT subject is compared with the user. A missing token means signed out.
        String jwt = Provider.jwtProvider.get().getJwt();
        return jwt != null && user.equals(new JWT(jwt).getSub());
    }

    /** The ids the app holds as saved, or null before the list is read. */
    private static java.util.Set<String> savedIds() {
        return Provider.savedArticlesService.get().getValue().getArticles().getValue();
    }

    /** The texts of the story list on screen (the selected tab's). */
    private static List<String> savedList(View decor) {
        List<String> texts = new ArrayList<>();
        collectLists(decor, texts);
        return texts;
    }

    /**
     * Hidden views and their children are skipped. A content scroll view counts only when it
     * starts at the window's left edge, which is taken as the selected tab's list. Its texts are
     * taken whole, without looking further down.
     */
    private static void collectLists(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (view.getId() == R.id.m_n3k_content_scroll_view && at[0] == 0) {
            out.addAll(AppLaunch.texts(view));
            return;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectLists(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Scrolls the feed to the story and taps it; waits for its page. */
    private static void open(View decor, String title, String publisherId) throws InterruptedException {
        AppLaunch.loopUntil(() -> AppLaunch.find(decor, title) != null);
        View item = AppLaunch.find(decor, title);
        scrollTo(item);
        AppLaunch.tap(item);
        AppLaunch.loopUntil(() -> articlePage(decor, publisherId) != null);
    }

    /** The next activity of the class the activity started. */
    private static Intent started(Activity activity, Class<?> type) throws InterruptedException {
        // The array carries the match out of the lambda. getNextStartedActivity takes each intent
        // off the queue, so intents for other classes are dropped while waiting.
        Intent[] next = new Intent[1];
        AppLaunch.loopUntil(() -> {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null && type.getName().equals(intent.getComponent().getClassName())) {
                next[0] = intent;
            }
            return next[0] != null;
        });
        return next[0];
    }

    /** GET from the stand-in with an Authorization header, as a page's script does. */
    private static String get(String path, String authorization) throws Exception {
        String[] body = new String[1];
        Exception[] error = new Exception[1];
        // The request runs on its own thread, and the test blocks until it ends. An exception from
        // it is rethrown on the test thread.
        Thread thread = new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
                connection.setRequestProperty("Authorization", authorization);
                body[0] = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                error[0] = e;
            }
        });
        thread.start();
        thread.join();
        if (error[0] != null) {
            throw error[0];
        }
        return body[0];
    }

    /** The page navigates to a link: the web view hands it to its client, as a tap on it does. */
    private static void follow(WebView page, String url) {
        // The client's answer is ignored, so only what the client does with the link counts.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    /** The shown web view that was handed HTML holding the text, or null. */
    private static WebView page(View decor, String text) {
        for (WebView webView : AppLaunch.shownWebViews(decor)) {
            // Only pages loaded through loadDataWithBaseURL can match. A page loaded by URL never
            // does.
            if (shadowOf(webView).getLastLoadDataWithBaseURL() != null
                    && shadowOf(webView).getLastLoadDataWithBaseURL().data.contains(text)) {
                return webView;
            }
        }
        return null;
    }

    /** The shown web view of the story's page (its URL on the app's article server), or null. */
    private static WebView articlePage(View decor, String publisherId) {
        for (WebView webView : AppLaunch.shownWebViews(decor)) {
            String url = shadowOf(webView).getLastLoadedUrl();
            // Slashes on both sides keep an id from matching a longer one. For example,
            // "/selbenix-100/" does not match a URL holding "/selbenix-1001/".
            if (url != null && url.contains("/" + publisherId + "/")) {
                return webView;
            }
        }
        return null;
    }

    /** The meter page over the story's page, or null. */
    private static WebView meterPage(View decor, String publisherId) {
        WebView article = articlePage(decor, publisherId);
        // The overlay is looked for among the article web view's siblings.
        View overlay = article == null ? null : ((View) article.getParent()).findViewById(R.id.m_paywall_overlay_web_view);
        // A shown overlay counts as the meter page only if its HTML holds the ask-permission link,
        // so a paywall overlay gives null.
        return overlay instanceof WebView && overlay.isShown() && shadowOf((WebView) overlay).getLastLoadDataWithBaseURL() != null
                && shadowOf((WebView) overlay).getLastLoadDataWithBaseURL().data.contains("ask-permission") ? (WebView) overlay : null;
    }

    private static boolean shown(View view) {
        return view != null && view.isShown();
    }

    /** Scrolls the list holding the view until it is in sight, as a finger's drag does. */
    private static void scrollTo(View view) {
        int top = 0;
        View child = view;
        // Each view's top is added, relative to its parent, up to the first NestedScrollView. The
        // list then scrolls so the item sits a third of the way down. For example, with top 1200
        // and height 900, it scrolls to 900; with top 200 it stays at 0. Without such a parent,
        // nothing scrolls.
        for (View parent = (View) view.getParent(); parent != null; parent = parent.getParent() instanceof View ? (View) parent.getParent() : null) {
            top += child.getTop();
            child = parent;
            if (parent instanceof NestedScrollView) {
                parent.scrollTo(0, Math.max(0, top - parent.getHeight() / 3));
                return;
            }
        }
    }
}
