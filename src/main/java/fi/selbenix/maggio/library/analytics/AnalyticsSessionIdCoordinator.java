/*
 * Tags analytics with a session id: both session start and session resume generate a new random
 * UUID and pass it to the shared LibraryAnalytics under the SessionId key, so a resumed session
 * gets a new id rather than reusing the previous one.
 */
package fi.selbenix.maggio.library.analytics;

import fi.selbenix.maggio.library.event.LibraryAnalytics;

import java.util.UUID;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class AnalyticsSessionIdCoordinator {
    private final void updateAnalyticsSessionId() {
        LibraryAnalytics.INSTANCE.addExternalAttributes(MapsKt.mapOf(new Pair("SessionId", UUID.randomUUID().toString())));
    }

    public final void onResumeSession() {
        updateAnalyticsSessionId();
    }

    public final void onStartSession() {
        updateAnalyticsSessionId();
    }
}
