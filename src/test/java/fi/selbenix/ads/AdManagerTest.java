/*
 * Runs the ad manager end to end against a local stub server under Robolectric; setUp starts the
 * server before each test and tearDown stops it after. The test builds the networking and the
 * manager through reflection, asks for a user token and waits for it, then switches on slot ads
 * and polls until a flight for a slot arrives. Every asynchronous answer is awaited with runUntil,
 * which drives the main looper between checks so that posted callbacks can run.
 */
package fi.selbenix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.common.StorageOption;
import fi.selbenix.stubserver.LocalServer;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A plain Application: with LibraryApplication the app's own launch would run against the same
 * server with its own ad manager for the same app id and storage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdManagerTest {
    @Before
    public void setUp() throws Exception {
        LocalServer.start();
    }

    @After
    public void tearDown() {
        LocalServer.stop();
    }

    /**
     * Polls up to 1000 times, idling the main looper and sleeping 10 ms each time, so it gives up
     * after roughly ten seconds plus idle time. The final assert fails the test if the condition
     * never held.
     */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** As the app does it: networking and manager built by reflection, the token asked for by reflection. */
    @Test
    public void getsTheUserTokenAndAnAdForASlotFromTheAdBackend() throws Exception {
        final Application application = RuntimeEnvironment.getApplication();
        final IAppdataNetworking networking = (IAppdataNetworking) Class.forName("fi.selbenix.ads.AppdataNetworking")
            .getDeclaredConstructor(Context.class).newInstance(application);
        final Method create = AdManager.class.getDeclaredMethod("create", Application.class, String.class,
            StorageOption.class, IAppdataNetworking.class, boolean.class);
        create.setAccessible(true);
        final AdManager adManager = (AdManager) create.invoke(null, application, "selbenix-standalone", StorageOption.INTERNAL, networking, false);

        // A one-slot array lets the anonymous listener write the result. Null means no answer yet,
        // and a failed download stores an empty string, so runUntil still ends and the length
        // check then fails.
        final String[] token = new String[1];
        final Method getUserToken = AdManager.class.getDeclaredMethod("getUserToken", IAnalyticsUserTokenDownloader.TokenListener.class);
        getUserToken.setAccessible(true);
        getUserToken.invoke(adManager, new IAnalyticsUserTokenDownloader.TokenListener() {
            @Override
            public void onReceivedToken(String receivedToken) {
                token[0] = receivedToken;
            }

            @Override
            public void onFailedTokenDownload() {
                token[0] = "";
            }
        });
        runUntil(() -> token[0] != null);
        assertTrue(token[0].length() > 0);

        adManager.setUsesSlotAds();
        final SlotAdFlight[] flight = new SlotAdFlight[1];
        // The condition both asks for a flight and stores it, so the loop keeps calling
        // nextFlightForSlot until the manager has a flight to give.
        runUntil(() -> (flight[0] = adManager.nextFlightForSlot("page")) != null);
        assertEquals("house-subscribe", flight[0].getAd().getIdentifier());
        // The test expects the ad's index to be a file that already exists on disk by the time the
        // flight is offered.
        assertTrue(flight[0].getAd().getLocalIndex().isFile());
    }
}
