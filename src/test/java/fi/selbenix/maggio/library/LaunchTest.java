package fi.selbenix.maggio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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
 * The launch as Start runs it: state OK and the stand-in's latest issues in the library's list.
 * NATIVE graphics also gives this class its own Robolectric sandbox, so its LibraryApplication is
 * the first there, as in a new process (the app's Provider values are set once per process).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start();
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void launchReachesTheLibraryWithTheLatestIssues() throws Exception {
        AppLaunch launch = new AppLaunch();
        LibraryActivity library = launch.run();
        assertEquals(AppState.OK, MaggioStandalone.INSTANCE.getState());
        assertNotNull("no LibraryActivity started, error " + launch.errorCode, library);
        List<String> titles = AppLaunch.issueTitles(library);
        // The newest issue of the main product (daily), then the secondary product's (weekly)
        assertEquals(List.of("Daily, 3 May 2024", "Weekly 18/2024", "Weekly 17/2024"), titles);
    }
}
