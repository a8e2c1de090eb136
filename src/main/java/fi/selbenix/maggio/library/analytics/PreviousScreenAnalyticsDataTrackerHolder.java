/*
 * Holds one process-wide PreviousScreenAnalyticsDataTracker in a static field. getTracker returns
 * null until configure has been called, and each configure call replaces the earlier tracker with
 * a new one bound to the given analytics.
 */
package fi.selbenix.maggio.library.analytics;

import fi.selbenix.maggio.library.event.LibraryAnalytics;

public final class PreviousScreenAnalyticsDataTrackerHolder {
    public static final PreviousScreenAnalyticsDataTrackerHolder INSTANCE = new PreviousScreenAnalyticsDataTrackerHolder();
    private static PreviousScreenAnalyticsDataTracker tracker;

    private PreviousScreenAnalyticsDataTrackerHolder() {
    }

    public final void configure(LibraryAnalytics analytics) {
        tracker = new PreviousScreenAnalyticsDataTracker(analytics);
    }

    public final PreviousScreenAnalyticsDataTracker getTracker() {
        return tracker;
    }
}
