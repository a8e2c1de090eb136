/*
 * On every navigation to a new screen, generates a random UUID and passes it to the shared
 * LibraryAnalytics as the ScreenId external attribute. This is the same key that
 * EditionsScreenIdUpdatingAnalytics sets for page navigation.
 */
package fi.selbenix.maggio.library.analytics;

import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.ui.ScreenTracker;

import java.util.UUID;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class ScreenIdCoordinator implements ScreenTracker.ScreenTrackerListener {
    @Override // fi.selbenix.maggio.library.ui.ScreenTracker.ScreenTrackerListener
    public void onUserNavigatedToNewScreen() {
        String uuid = UUID.randomUUID().toString();
        LibraryAnalytics.INSTANCE.addExternalAttributes(MapsKt.mapOf(new Pair("ScreenId", uuid)));
    }
}
