package fi.selbenix.maggio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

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
 * Privacy consent through the external consent platform (the overlay cmp.json: cmp_config and no
 * privacy_policy): its choice shows over the library at launch and is accepted, and Settings'
 * change button brings it back, where it is rejected; each choice reaches the ads provider.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExternalCmpJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start("cmp.json");
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void choiceAcceptedAtLaunchThenRejectedFromSettings() throws Exception {
        AppLaunch launch = new AppLaunch();
        LibraryActivity library = launch.run();
        assertNotNull("no library screen, error " + launch.errorCode, library);
        View decor = library.getWindow().getDecorView();

        // The platform's choice over the library; accepted, the app's key is held.
        assertEquals(List.of(), AppLaunch.privacyConsent().getAcceptedKeys());
        AppLaunch.loopUntil(() -> AppLaunch.find(decor, "Accept") != null);
        launch.save(library, "cmp-1-choice");
        AppLaunch.find(decor, "Accept").performClick();
        AppLaunch.loopUntil(() -> AppLaunch.find(decor, "Accept") == null);
        assertNull(AppLaunch.find(decor, "Accept"));
        assertEquals(List.of("richie"), AppLaunch.privacyConsent().getAcceptedKeys());
        // The same string must reach both the consent store and the ads provider.
        assertEquals("1YNN", AppLaunch.privacyConsent().getUsString());
        assertEquals("1YNN", AppLaunch.richieAds().getUsPrivacyConsentString());

        // Settings' change button shows the choice again; rejected, no key is held.
        decor.findViewById(R.id.m_bottom_navigation_bar).findViewById(3).performClick();
        View change = scrollTo(decor, "Change privacy choices");
        assertNotNull("no change button in Settings", change);
        change.performClick();
        // A width above 0 waits for layout as well as for the view to exist.
        AppLaunch.loopUntil(() -> AppLaunch.find(decor, "Accept") != null && AppLaunch.find(decor, "Accept").getWidth() > 0);
        launch.save(library, "cmp-2-changed-from-settings");
        AppLaunch.find(decor, "Reject").performClick();
        AppLaunch.loopUntil(() -> AppLaunch.find(decor, "Accept") == null);
        assertEquals(List.of(), AppLaunch.privacyConsent().getAcceptedKeys());
        // After rejection the string is not the accepted one, and the ads provider gets it too.
        assertEquals("1YYN", AppLaunch.privacyConsent().getUsString());
        assertEquals("1YYN", AppLaunch.richieAds().getUsPrivacyConsentString());
    }

    /** The settings row holding the text, scrolled into view. */
    private static View scrollTo(View decor, String text) throws InterruptedException {
        AppLaunch.loopUntil(() -> decor.findViewById(R.id.settings_recycler_view) != null);
        RecyclerView list = decor.findViewById(R.id.settings_recycler_view);
        // The list binds only rows near the screen, so it is scrolled one position at a time until
        // the text exists; null is returned if it never appears.
        for (int i = 0; i < list.getAdapter().getItemCount() && AppLaunch.find(decor, text) == null; i++) {
            list.scrollToPosition(i);
            // Waits for the scroll's layout before looking again.
            AppLaunch.loopUntil(() -> !list.isLayoutRequested());
        }
        return AppLaunch.find(decor, text);
    }
}
