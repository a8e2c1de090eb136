/*
 * Writes settings-page analytics events to LibraryAnalytics, each under a fixed event name. Only
 * the offline-download event carries an attribute, holding the newly chosen mode.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.common.analytics.Event;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

public final class SettingsPageAnalyticsHelper {
    private static final String ATTRIBUTE_NEW_OFFLINE_DOWNLOAD_SETTINGS = "NewOfflineDownloadSetting";
    private static final String SETTINGS_OFFLINE_DOWNLOAD_SETTINGS_CHANGED = "Settings: offline download setting changed";

    public static final void onOfflineDownloadSettingChanged(NewsOfflineDownloadMode offlineSetting) {
        String value;
        Intrinsics.checkNotNullParameter(offlineSetting, "offlineSetting");
        Event create = Event.Companion.create(SETTINGS_OFFLINE_DOWNLOAD_SETTINGS_CHANGED);
        // Maps each mode to a lowercase attribute value; for example, WIFI is recorded as
        // NewOfflineDownloadSetting=wifi.
        switch (offlineSetting) {
            case NEVER:
                value = "never";
                break;
            case WIFI:
                value = "wifi";
                break;
            case ALWAYS:
                value = "always";
                break;
            // Unreachable for the three current constants; a constant without a mapping throws
            // before any event is written.
            default:
                throw new NoWhenBranchMatchedException();
        }
        // The attribute is attached to the event before the write, so the event and its value are
        // written in a single call.
        LibraryAnalytics.INSTANCE.write(create.withAttribute(ATTRIBUTE_NEW_OFFLINE_DOWNLOAD_SETTINGS, value));
    }

    public static final void onPrivacyPolicyConsentButtonTapped() {
        LibraryAnalytics.INSTANCE.write(Event.Companion.create("Settings: privacy policy consent button tapped"));
    }

    public static final void onUserOpenedSettings() {
        LibraryAnalytics.INSTANCE.write(Event.Companion.create("Settings: open"));
    }

    public static final void onUserTouchedLoginButton() {
        LibraryAnalytics.INSTANCE.write(Event.Companion.create("Settings: login"));
    }

    public static final void onUserTouchedLogoutButton() {
        LibraryAnalytics.INSTANCE.write(Event.Companion.create("Settings: logout"));
    }
}
