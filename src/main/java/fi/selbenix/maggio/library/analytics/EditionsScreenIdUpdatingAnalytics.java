/*
 * Wraps another LibraryEventLogger and passes every call through to it unchanged, except that
 * page-navigation events first get a new ScreenId external attribute. It also serves as an
 * EventWriter whose write goes through onEvent, so events arriving through either interface take
 * the same path.
 */
package fi.selbenix.maggio.library.analytics;

import android.content.Context;

import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.analytics.LibraryEventLogger;
import fi.selbenix.editions.internal.event.EventWriter;

import java.util.Map;
import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;
import kotlin.collections.MapsKt;

import org.json.JSONObject;

public final class EditionsScreenIdUpdatingAnalytics implements LibraryEventLogger, EventWriter {
    private final LibraryEventLogger logger;

    public EditionsScreenIdUpdatingAnalytics(LibraryEventLogger logger) {
        this.logger = logger;
    }

    @Override // fi.selbenix.common.analytics.LibraryEventLogger
    public void addExternalAttributes(Map<String, Object> externalAttributes) {
        this.logger.addExternalAttributes(externalAttributes);
    }

    @Override // fi.selbenix.editions.internal.event.EventWriter
    public void onEvent(Event event) {
        // Intrinsics.areEqual tolerates a null event name, which simply does not match. Only this
        // exact name triggers a new screen id.
        if (Intrinsics.areEqual(event.getName(), "Did navigate to page")) {
            String uuid = UUID.randomUUID().toString();
            // The id is added to the wrapped logger before the event is forwarded, so the
            // navigation event itself is logged after the new ScreenId is in place.
            addExternalAttributes(MapsKt.mutableMapOf(new Pair("ScreenId", uuid)));
        }
        this.logger.onEvent(event);
    }

    @Override // fi.selbenix.common.analytics.LibraryEventLogger
    public void removeExternalAttribute(String externalAttribute) {
        this.logger.removeExternalAttribute(externalAttribute);
    }

    @Override // fi.selbenix.editions.internal.event.EventWriter
    public void write(Event event) {
        // Going through onEvent rather than straight to the wrapped logger keeps the ScreenId
        // update for events written via EventWriter.
        onEvent(event);
    }

    @Override // fi.selbenix.common.analytics.LibraryEventLogger
    public void endSession() {
        this.logger.endSession();
    }

    @Override // fi.selbenix.common.analytics.LibraryEventLogger
    public void onCreate(Context context) {
        this.logger.onCreate(context);
    }

    @Override // fi.selbenix.common.analytics.LibraryEventLogger
    public void resumeSession() {
        this.logger.resumeSession();
    }

    @Override // fi.selbenix.common.analytics.LibraryEventLogger
    public void setGlobalAttributes(JSONObject attributes) {
        this.logger.setGlobalAttributes(attributes);
    }

    @Override // fi.selbenix.common.analytics.LibraryEventLogger
    public void setSignedIn(boolean signedIn) {
        this.logger.setSignedIn(signedIn);
    }

    @Override // fi.selbenix.common.analytics.LibraryEventLogger
    public void startSession() {
        this.logger.startSession();
    }
}
