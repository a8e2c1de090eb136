package fi.selbenix.maggio.library;

import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.stubserver.LocalServer;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the app from its launcher to the library screen against the local server stand-in,
 * with Robolectric as the host (LibraryApplication from the manifest). Prints the app state, any
 * launch error code and the screens saved. Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dunit.tests.skip=true
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start();
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void start() throws Exception {
        AppLaunch launch = new AppLaunch();
        LibraryActivity library = launch.run();
        // The state is printed even when the launch failed.
        System.out.println("App state: " + MaggioStandalone.INSTANCE.getState());
        System.out.println("Launch error code: " + (launch.errorCode == null ? "none" : launch.errorCode));
        // A failed launch gives no library screen, and the error code printed above explains why.
        if (library != null) {
            System.out.println("Library screen: " + AppLaunch.texts(library.getWindow().getDecorView()));
        }
        for (File screen : launch.screens) {
            System.out.println("Screen: " + screen);
        }
    }
}
