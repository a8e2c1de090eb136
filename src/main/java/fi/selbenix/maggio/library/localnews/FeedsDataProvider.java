/*
 * Runs one update of all given news feed providers and returns a single that emits their loaded
 * contents. Each call to feedsData replaces the stored tracker with a new one.
 */
package fi.selbenix.maggio.library.localnews;

import kotlin.jvm.internal.Intrinsics;
import fi.selbenix.maggio.library.news.NewsFeedProvider;
import fi.selbenix.rxjava.Single;

import java.util.List;


public final class FeedsDataProvider {
    private final List<NewsFeedProvider> providers;
    private FeedsUpdateTracker tracker;

    public FeedsDataProvider(List<NewsFeedProvider> providers) {
        Intrinsics.checkNotNullParameter(providers, "providers");
        this.providers = providers;
    }

    public final Single<List<String>> feedsData() {
        this.tracker = new FeedsUpdateTracker(this.providers);
        FeedsUpdateTracker feedsUpdateTracker = this.tracker;
        return feedsUpdateTracker.update();
    }
}
