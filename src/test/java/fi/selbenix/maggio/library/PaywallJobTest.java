package fi.selbenix.maggio.library;

import static org.junit.Assert.assertTrue;

import android.view.View;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.stubserver.LocalServer;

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
    /**
     * The row is found by this exact feed title, so it must match the feed text character for
     * character.
     */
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
        // The tap needs the row, and find returns null until the feed has loaded.
        AppLaunch.loopUntil(() -> AppLaunch.find(decor, PAID) != null);
        AppLaunch.tap(AppLaunch.find(decor, PAID));
        // The paywall page is matched by its own text, because it lies over the article.
        AppLaunch.loopUntil(() -> AppLaunch.pageLoaded(decor, "This story is for subscribers"));
        launch.save(library, "paywall-1-paywall");
        assertTrue(AppLaunch.pageLoaded(decor, "This story is for subscribers"));
        // The paywall is closed first, so the Save is looked for on the feed row and not under the
        // page.
        AppLaunch.closePages(library);

        // A save asks the unsigned user to sign in: the sign-in page of the asset pack.
        AppLaunch.tap(AppLaunch.itemLabel(AppLaunch.find(decor, PAID), "Save"));
        // A Save by an unsigned user brings up sign-in, and nothing is saved.
        AppLaunch.loopUntil(() -> AppLaunch.pageLoaded(decor, "Sign in with your Selbenix account"));
        launch.save(library, "paywall-2-sign-in-asked");
        assertTrue(AppLaunch.pageLoaded(decor, "Sign in with your Selbenix account"));
    }
}
