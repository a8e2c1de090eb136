/*
 * Mirrors the stored external user id and username from the legacy shared preferences into
 * analytics attributes. start registers a change listener and then syncs once. After that, a
 * change to either key syncs both attributes again. A non-empty value is added as an attribute,
 * and a missing or empty one removes it.
 */
package fi.selbenix.maggio.library.paywall;

import android.content.Context;
import android.content.SharedPreferences;

import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.library.event.LibraryAnalytics;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class ExternalUserIdAndUsernameAnalytics {
    public static final ExternalUserIdAndUsernameAnalytics INSTANCE = new ExternalUserIdAndUsernameAnalytics();
    /**
     * Held in a static field because SharedPreferences keeps registered listeners only weakly, so
     * a listener referenced nowhere else could be collected and stop firing.
     */
    private static final SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = (sharedPreferences, key) -> {
        if (Intrinsics.areEqual(key, "fi.selbenix.maggio.library.UserProfile.externalUserId")
                || Intrinsics.areEqual(key, "fi.selbenix.maggio.library.UserProfile.USERNAME")) {
            ExternalUserIdAndUsernameAnalytics.INSTANCE.updateExternalUserIdInAnalytics();
        }
    };
    private static SharedPreferences preferences;

    private ExternalUserIdAndUsernameAnalytics() {
    }

    public final void start(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences sharedPreferencesLegacyPreferences = AndroidVersionUtils.legacyPreferences(context);
        sharedPreferencesLegacyPreferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
        // Stored before the first sync because the sync reads both values only through this field.
        preferences = sharedPreferencesLegacyPreferences;
        updateExternalUserIdInAnalytics();
    }

    private final void updateExternalUserIdInAnalytics() {
        SharedPreferences sharedPreferences = preferences;
        String str = sharedPreferences != null ? sharedPreferences.getString("fi.selbenix.maggio.library.UserProfile.externalUserId", null) : null;
        SharedPreferences sharedPreferences2 = preferences;
        String str2 = sharedPreferences2 != null ? sharedPreferences2.getString("fi.selbenix.maggio.library.UserProfile.USERNAME", null) : null;
        // An empty string counts as absent, so clearing the id removes the PublisherExternalUserId
        // attribute instead of sending an empty value.
        if (str != null && str.length() != 0) {
            LibraryAnalytics.INSTANCE.addExternalAttributes(MapsKt.mapOf(new Pair("PublisherExternalUserId", str)));
        } else {
            LibraryAnalytics.INSTANCE.removeExternalAttribute("PublisherExternalUserId");
        }
        if (str2 != null && str2.length() != 0) {
            LibraryAnalytics.INSTANCE.addExternalAttributes(MapsKt.mapOf(new Pair("Username", str2)));
        } else {
            LibraryAnalytics.INSTANCE.removeExternalAttribute("Username");
        }
    }
}
