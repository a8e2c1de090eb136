/*
 * Checks that UserProfile keeps the signed-in user and its settings in the application's default
 * shared preferences, so that later UserProfile.nonNullInstance calls, the token and basic-auth
 * gateways and the raw preferences all see the same values. Token sign-in, basic sign-in,
 * sign-out, storage location and news offline download mode are each written through one call and
 * read back through another. The storage location and download mode fall back to defaults when
 * nothing usable is stored.
 */
package fi.selbenix.maggio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import fi.selbenix.common.StorageOption;
import fi.selbenix.editions.internal.model.PublisherData;
import fi.selbenix.maggio.library.entitlements.PreferencesBasicAuthGateway;
import fi.selbenix.maggio.library.entitlements.UserTokenGateway;
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The signed-in user and settings kept in the legacy preferences, as the gateways and other instances read them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserProfileTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same store UserProfile writes to, so tests can assert on raw keys and plant values under
     * UserProfile's keys directly.
     */
    private final SharedPreferences legacy = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Called anew at every step so each read goes through nonNullInstance again instead of reusing
     * one local instance.
     */
    private UserProfile profile() {
        return UserProfile.nonNullInstance(app);
    }

    @Test
    public void tokenSignInIsReadByEveryInstanceAndSignOutClearsIt() {
        profile().setTokenAuthorization("jwt-1");
        profile().setUserName("reader@example.com");

        // A token is stored with the "MaggioBearer " prefix, while getMaggioToken and the gateway
        // return it without the prefix.
        assertEquals("MaggioBearer jwt-1", legacy.getString(UserProfile.AUTH, null));
        UserProfile other = profile();
        assertTrue(other.isAuthenticated());
        assertEquals("jwt-1", other.getMaggioToken());
        assertEquals("jwt-1", new UserTokenGateway(other).getToken());
        // A token sign-in leaves nothing for the basic-auth gateway to return.
        assertNull(new PreferencesBasicAuthGateway(legacy).getBasicAuth());

        // Publisher data is set before the sign-out so the assert below shows that
        // clearAuthorization empties it too.
        other.publisherDataStore.setPublisherData(new PublisherData("Test Reader"));
        other.clearAuthorization();
        assertFalse(profile().isAuthenticated());
        assertNull(profile().getUserName());
        assertNull(profile().publisherDataStore.getPublisherData());
        assertNull(new UserTokenGateway(profile()).getToken());
    }

    @Test
    public void basicSignInIsStoredAsGivenAndHasNoToken() {
        // The whole header value is stored unchanged, prefix included.
        profile().setBasicAuthorization("Basic cmVhZGVyOnB3");

        assertEquals("Basic cmVhZGVyOnB3", new PreferencesBasicAuthGateway(legacy).getBasicAuth());
        assertNull(profile().getMaggioToken());
        assertTrue(profile().isAuthenticated());
    }

    @Test
    public void storageIsInternalUntilAKnownOptionIsChosen() {
        assertEquals(StorageOption.INTERNAL, profile().storageLocation());
        // An unknown option name under the raw storage key falls back to INTERNAL instead of
        // failing.
        legacy.edit().putString("fi.selbenix.maggio.library.UserProfile.STORAGE_LOCATION", "SDCARD").commit();
        assertEquals(StorageOption.INTERNAL, profile().storageLocation());

        profile().setStorageLocation(StorageOption.EXTERNAL);
        assertEquals(StorageOption.EXTERNAL, profile().storageLocation());
    }

    @Test
    public void offlineDownloadModeIsTheUsersChoiceElseTheConfigsElseWifi() {
        assertEquals(NewsOfflineDownloadMode.WIFI, profile().newsOfflineDownloadMode());

        // The tabs entry is included because, as the config parser test shows, a config without
        // tabs_configuration leaves newsConfig null and its download default would not be read.
        legacy.edit().putString(UserProfile.WHO_AM_I, "{\"news\":{\"default_offline_download_mode\":\"never\"},"
                + "\"tabs_configuration\":[{\"name\":\"news\",\"news_feed_config\":{\"url\":\"http://127.0.0.1/feed\"}}]}").commit();
        assertEquals(NewsOfflineDownloadMode.NEVER, profile().newsOfflineDownloadMode());

        // The user's own choice wins over the config's default.
        profile().setNewsOfflineDownloadMode(NewsOfflineDownloadMode.ALWAYS);
        assertEquals(NewsOfflineDownloadMode.ALWAYS, profile().newsOfflineDownloadMode());
    }
}
