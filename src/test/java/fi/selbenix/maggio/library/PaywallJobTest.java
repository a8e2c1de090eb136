package fi.selbenix.maggio.library;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.stubserver.LocalServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The news paywall from the launched library: an unsigned user opening the article that needs
 * `daily` gets the asset pack's paywall page over it, and a Save from the feed brings up the asset
 * pack's sign-in page (the sign-in view the paywall setup builds).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaywallJobTest {
    private static final String PAID = "Council agrees on next year's budget";

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start();
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void paidArticleShowsThePaywallAndASaveAsksToSignIn() throws Exception {
        AppLaunch launch = new AppLaunch();
        LibraryActivity library = launch.run();
        View decor = library.getWindow().getDecorView();
        View tabs = decor.findViewById(R.id.m_bottom_navigation_bar);

        // Unsigned: the paid article opens under the paywall page of the asset pack.
        tabs.findViewById(1).performClick();
        AppLaunch.loopUntil(() -> AppLaunch.find(decor, PAID) != null);
        AppLaunch.tap(AppLaunch.find(decor, PAID));
        AppLaunch.loopUntil(() -> loaded(decor, "This story is for subscribers"));
        launch.save(library, "paywall-1-paywall");
        assertTrue(loaded(decor, "This story is for subscribers"));
        close(library);

        // A save asks the unsigned user to sign in: the sign-in page of the asset pack.
        AppLaunch.tap(save(AppLaunch.find(decor, PAID)));
        AppLaunch.loopUntil(() -> loaded(decor, "Sign in with your Selbenix account"));
        launch.save(library, "paywall-2-sign-in-asked");
        assertTrue(loaded(decor, "Sign in with your Selbenix account"));
    }

    /** Back until no page is open over the tabs. */
    private static void close(LibraryActivity library) throws InterruptedException {
        View decor = library.getWindow().getDecorView();
        for (int i = 0; i < 3 && !webViews(decor, new ArrayList<>()).isEmpty(); i++) {
            library.getOnBackPressedDispatcher().onBackPressed();
            AppLaunch.loopUntil(() -> webViews(decor, new ArrayList<>()).isEmpty());
        }
    }

    /** A shown web view was handed HTML holding text. */
    private static boolean loaded(View decor, String text) {
        return webViews(decor, new ArrayList<>()).stream().anyMatch(w -> shadowOf(w).getLastLoadDataWithBaseURL() != null
                && shadowOf(w).getLastLoadDataWithBaseURL().data.contains(text));
    }

    /** The Save label of the feed item holding the view. */
    private static View save(View view) {
        View found = null;
        for (View item = view; found == null && item.getParent() instanceof View; item = (View) item.getParent()) {
            found = AppLaunch.find(item, "Save");
        }
        return found;
    }

    private static List<WebView> webViews(View view, List<WebView> out) {
        if (view instanceof WebView && view.isShown()) {
            out.add((WebView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            webViews(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }
}
