/*
 * Stores app config JSON under UserProfile.WHO_AM_I in the default preferences and reads it back
 * through UserProfile.getAppConfig, checking the AppConfig that results. A full config is split
 * into ordinary tabs, special tabs, news settings, colors and books, and news-feed tabs inherit
 * entitlements from the news section. A config without tabs keeps only colors and UI settings, and
 * JSON that does not parse yields no config at all.
 */
package fi.selbenix.maggio.library.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;
import android.preference.PreferenceManager;

import fi.selbenix.common.appconfig.ColorGroup;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The stored app config as the app reads it: Gson into AppConfig, then AppConfigParser over the same JSON. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppConfigParserTest {
    /**
     * Four tab entries, one of them the special "_settings_" tab; colors are given as hex without
     * a hash sign, and the tab bar background has dark and light variants.
     */
    private static final String SMALL_CONFIG = "{\"server_name\":\"http://127.0.0.1:38080/dist/\","
            + "\"library_tint_color\":\"FF0000\",\"tab_bar_background_color\":{\"dark\":\"000000\",\"light\":\"FFFFFF\"},"
            + "\"news\":{\"articles_base_url\":\"http://127.0.0.1:38080/news/v1/articles/\","
            + "\"default_offline_download_mode\":\"always\",\"access_entitlements\":[\"news\"]},"
            + "\"tabs_configuration\":[{\"name\":\"_settings_\",\"title\":\"Settings\",\"pinning\":\"left\"},"
            + "{\"name\":\"Top News\",\"title\":\"Top\",\"news_feed_config\":{\"url\":\"http://127.0.0.1/top\",\"access_entitlements\":[\"premium\"]}},"
            + "{\"name\":\"local\",\"title\":\"Local\",\"news_feed_config\":{\"url\":\"http://127.0.0.1/local\"}},"
            + "{\"name\":\"latest\",\"title\":\"Latest\",\"main_product_tags\":[\"daily\"]}],"
            + "\"books\":{\"app_identifier\":\"books-app\"}}";

    /**
     * commit writes synchronously, so the read right after it sees the new JSON.
     */
    private static AppConfig stored(String json) {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(UserProfile.WHO_AM_I, json).commit();
        return UserProfile.nonNullInstance(app).getAppConfig();
    }

    @Test
    public void smallConfigBecomesTabsNewsColorsAndBooks() {
        AppConfig config = stored(SMALL_CONFIG);

        TabConfiguration[] tabs = config.tabConfigurations;
        // Four entries give three tabs, because "_settings_" goes to specialTabsConfiguration
        // instead.
        assertEquals(3, tabs.length);
        // The identifier of "Top News" comes out as "topnews", lowercased with the space removed.
        assertEquals("topnews", tabs[0].getIdentifier());
        assertEquals("Settings", config.specialTabsConfiguration.getSettings().getTitle());
        assertEquals(TabConfiguration.PINNING_LEFT, config.specialTabsConfiguration.getSettings().getPinning());
        // The config has no bookmarks entry, so its title stays null.
        assertNull(config.specialTabsConfiguration.getBookmarks().getTitle());
        // A tab's own entitlements replace the news section's; a tab without any inherits them.
        // Each tab reads its own entry although a special tab comes before it.
        assertEquals(Collections.singletonList("premium"), tabs[0].newsFeedConfig.getAccessConfig().getAccessEntitlements());
        // tabs[1] is "local", which has no entitlements of its own and takes the news section's
        // ["news"].
        assertEquals(Collections.singletonList("news"), tabs[1].newsFeedConfig.getAccessConfig().getAccessEntitlements());

        assertEquals("http://127.0.0.1:38080/news/v1/articles/",
                config.newsConfig.getRemoteArticlesConfig().getRemoteArticlesDownloadBaseUrl().toString());
        assertEquals(NewsOfflineDownloadMode.ALWAYS, config.newsConfig.getDefaultOfflineDownloadMode());
        // "FF0000" gives a one-color group equal to Color.RED, and the dark/light pair gives a
        // two-color group in that order.
        assertEquals(new ColorGroup(Color.RED), config.colorsConfiguration.getLibraryTintColor());
        assertEquals(new ColorGroup(Color.BLACK, Color.WHITE),
                config.colorsConfiguration.getTabBarColorConfiguration().getTabBarBackgroundColor());
        assertTrue(config.shouldShowNewsDownloadSettings);
        assertTrue(config.isMaggioEnabled());
        assertEquals("books-app", config.booksConfig.getAppIdentifier());
        assertNotNull(config.bottomTabBarConfiguration);
    }

    @Test
    public void withoutTabsOnlyColorsAndUiAreParsed() {
        // News and books are present in this JSON, yet the asserts below show they are not parsed
        // without tabs_configuration.
        AppConfig config = stored("{\"library_tint_color\":\"00FF00\","
                + "\"news\":{\"articles_base_url\":\"http://127.0.0.1:38080/news/\"},\"books\":{\"app_identifier\":\"b\"}}");

        assertEquals(new ColorGroup(Color.GREEN), config.colorsConfiguration.getLibraryTintColor());
        assertNotNull(config.appUiConfiguration);
        assertNull(config.newsConfig);
        assertNull(config.specialTabsConfiguration);
        assertNull(config.booksConfig);
        // Without tabs the config does not count as Maggio-enabled.
        assertFalse(config.isMaggioEnabled());
    }

    @Test
    public void storedConfigThatDoesNotParseGivesNoConfig() {
        // Truncated JSON gives a null config instead of an exception, and the profile then reports
        // having none.
        assertNull(stored("{\"tabs_configuration\": [ {\"name\": "));
        assertFalse(UserProfile.nonNullInstance(RuntimeEnvironment.getApplication()).hasAppConfig());
    }
}
