package fi.selbenix.maggio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fi.selbenix.editions.internal.service.SyncBroadcaster;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.stubserver.LocalServer;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The launch as Start runs it: state OK and the stand-in's latest issues in the library's list; a
 * pull to refresh syncs them again.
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
        // The state is asserted first, so a failed launch reports its state before the missing
        // library.
        assertEquals(AppState.OK, MaggioStandalone.INSTANCE.getState());
        assertNotNull("no LibraryActivity started, error " + launch.errorCode, library);
        List<String> titles = AppLaunch.issueTitles(library);
        // The newest issue of the main product (daily), then the secondary product's (weekly)
        assertEquals(List.of("Daily, 3 May 2024", "Weekly 18/2024", "Weekly 17/2024"), titles);

        // A pull to refresh syncs the issues again: the server's answer for an unchanged list (304,
        // no body) ends the sync as a success. The test does the refresh layout's part: it calls
        // its refresh listener.
        Intent[] syncEnd = new Intent[1];
        // The receiver is registered before the refresh starts, so an early sync end is not
        // missed.
        LocalBroadcastManager.getInstance(library).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                syncEnd[0] = intent;
            }
        }, new IntentFilter(SyncBroadcaster.ACTION_SYNC_END));
        // mListener is a private field of SwipeRefreshLayout, and this read breaks if the library
        // renames it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(library.findViewById(R.id.m_issues_refresh_container))).onRefresh();
        AppLaunch.loopUntil(() -> syncEnd[0] != null);
        // The defaults of 0 and false make a broadcast that lacks these extras fail.
        assertEquals(SyncBroadcaster.SYNC_TYPE_ISSUES, syncEnd[0].getIntExtra(SyncBroadcaster.EXTRA_SYNC_TYPE, 0));
        assertTrue(syncEnd[0].getBooleanExtra(SyncBroadcaster.EXTRA_SYNC_SUCCESS, false));
    }
}
