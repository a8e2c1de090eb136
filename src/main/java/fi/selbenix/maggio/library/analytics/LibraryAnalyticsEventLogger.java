/*
 * A stateless singleton adapter that makes the shared LibraryAnalytics usable wherever a
 * LibraryEventLogger is expected. Most calls forward one to one, but onEvent becomes write and
 * setGlobalAttributes becomes setExtraGlobalAttributes.
 */
package fi.selbenix.maggio.library.analytics;

import android.content.Context;

import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.analytics.LibraryEventLogger;
import fi.selbenix.maggio.library.event.LibraryAnalytics;

import java.util.Map;

import org.json.JSONObject;

public final class LibraryAnalyticsEventLogger implements LibraryEventLogger {
    /**
     * One shared instance; having no fields, it holds no state of its own.
     */
    public static final LibraryAnalyticsEventLogger INSTANCE = new LibraryAnalyticsEventLogger();

    private LibraryAnalyticsEventLogger() {
    }

    @Override // fi.selbenix.common.analytics.LibraryEventLogger
    public void addExternalAttributes(Map<String, Object> externalAttributes) {
        LibraryAnalytics.INSTANCE.addExternalAttributes(externalAttributes);
    }

    @Override // fi.selbenix.common.analytics.LibraryEventLogger
    public void endSession() {
        LibraryAnalytics.INSTANCE.endSession();
    }

    /**
     * No context is needed, so this is a no-op and calling it has no effect.
     */
    @Override // fi.selbenix.common.analytics.LibraryEventLogger
    public void onCreate(Context context) {
    }

    @Override // fi.selbenix.common.analytics.LibraryEventLogger
    public void onEvent(Event event) {
        LibraryAnalytics.INSTANCE.write(event);
    }

    @Override // fi.selbenix.common.analytics.LibraryEventLogger
    public void removeExternalAttribute(String externalAttribute) {
        LibraryAnalytics.INSTANCE.removeExternalAttribute(externalAttribute);
    }

    @Override // fi.selbenix.common.analytics.LibraryEventLogger
    public void resumeSession() {
        LibraryAnalytics.INSTANCE.resumeSession();
    }

    @Override // fi.selbenix.common.analytics.LibraryEventLogger
    public void setGlobalAttributes(JSONObject attributes) {
        // The attributes go to the extra global attributes of LibraryAnalytics, a method with a
        // different name from the interface's.
        LibraryAnalytics.INSTANCE.setExtraGlobalAttributes(attributes);
    }

    @Override // fi.selbenix.common.analytics.LibraryEventLogger
    public void setSignedIn(boolean signedIn) {
        LibraryAnalytics.INSTANCE.setSignedIn(signedIn);
    }

    @Override // fi.selbenix.common.analytics.LibraryEventLogger
    public void startSession() {
        LibraryAnalytics.INSTANCE.startSession();
    }
}
