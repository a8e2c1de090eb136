package fi.selbenix.maggio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.stubserver.LocalServer;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The news jobs from the launched library: the News tab lists the stand-in feed, a tap opens the
 * article (its WebView is pointed at the app's article server, which serves the article's HTML),
 * and the Search tab shows what the server's search endpoint finds (a save from the feed is in
 * PaywallJobTest).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start();
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void newsFeedArticleAndSearch() throws Exception {
        AppLaunch launch = new AppLaunch();
        LibraryActivity library = launch.run();
        View decor = library.getWindow().getDecorView();
        View tabs = decor.findViewById(R.id.m_bottom_navigation_bar);

        // The tab ids are positions, so a reordered bottom bar changes which tab each number
        // opens.
        tabs.findViewById(1).performClick(); // News: the tab ids are the tab groups' positions
        List<String> feed = List.of("Harbour bridge opens to walkers and cyclists", "Late goal decides the derby",
                "Council agrees on next year's budget", "Warm weekend ahead", "Youth choir wins the spring music prize",
                "Works slow the east line trams");
        // The same condition is asserted after the wait, so a wait that returns without it still
        // fails the test here.
        AppLaunch.loopUntil(() -> AppLaunch.texts(decor).containsAll(feed));
        assertTrue(AppLaunch.texts(decor).containsAll(feed));
        launch.save(library, "3-news");

        AppLaunch.tap(AppLaunch.find(decor, "Late goal decides the derby"));
        // A one-element array lets the lambda hand back the WebView it found, since a lambda can
        // only capture effectively final locals.
        WebView[] page = new WebView[1];
        // The wait needs both the WebView and a loaded URL, because the last loaded URL stays null
        // until the view's first load.
        AppLaunch.loopUntil(() -> (page[0] = AppLaunch.firstWebView(decor)) != null && shadowOf(page[0]).getLastLoadedUrl() != null);
        launch.save(library, "4-article");
        String url = shadowOf(page[0]).getLastLoadedUrl();
        assertTrue(url, url.matches("http://localhost:\\d+/selbenix-1002/[0-9a-f]+/"));
        String[] html = new String[1];
        new Thread(() -> html[0] = AppLaunch.readUrl(url)).start(); // the article server asks the news server on its own thread
        AppLaunch.loopUntil(() -> html[0] != null);
        assertTrue(html[0], html[0].contains("<h1>Late goal decides the derby</h1>")
                && html[0].contains("The winning goal came in the 93rd minute from a corner."));

        // Back closes the article; waiting for its WebView to go keeps the search step from
        // finding the article's views.
        library.getOnBackPressedDispatcher().onBackPressed();
        AppLaunch.loopUntil(() -> AppLaunch.firstWebView(decor) == null);
        tabs.findViewById(2).performClick(); // Search
        // The search widget is appcompat's SearchView, so its ids come from androidx.appcompat.R
        // and not from the app's R.
        AppLaunch.loopUntil(() -> decor.findViewById(androidx.appcompat.R.id.search_button) != null);
        decor.findViewById(androidx.appcompat.R.id.search_button).performClick();
        EditText field = decor.findViewById(androidx.appcompat.R.id.search_src_text);
        field.setText("bridge");
        // This submits the query as the keyboard's search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppLaunch.loopUntil(() -> AppLaunch.texts(decor).contains(feed.get(0)));
        launch.save(library, "5-search");
        assertTrue(AppLaunch.texts(decor).contains(feed.get(0)));
        // "bridge" must find only the first feed title, and the field must still hold the query
        // afterwards.
        assertFalse(AppLaunch.texts(decor).contains(feed.get(1)));
        assertEquals("bridge", field.getText().toString());
    }
}
