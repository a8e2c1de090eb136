/*
 * Waits for a set of news feed providers to report updates, then gathers their stored feed
 * contents. The constructor subscribes to every provider, update asks each one to refresh and
 * returns the pending single, and each callback records its feed by URL. When the number of
 * recorded feeds equals the provider count, a task on the file-system executor reads each content
 * file in provider order. It then unsubscribes and completes the single with the strings it could
 * read.
 */
package fi.selbenix.maggio.library.localnews;

import kotlin.jvm.internal.Intrinsics;
import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.news.NewsFeed;
import fi.selbenix.maggio.library.news.NewsFeedParser;
import fi.selbenix.maggio.library.news.NewsFeedProvider;
import fi.selbenix.rxjava.Single;
import fi.selbenix.rxjava.subjects.SingleSubject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;


public final class FeedsUpdateTracker
implements NewsFeedProvider.NewsFeedUpdateListener {
    private final List<NewsFeedProvider> feedProviders;
    private final Executor fsExecutor;
    private final SingleSubject<List<String>> single;
    /**
     * Keyed by feed URL. A repeated callback for the same URL overwrites its entry rather than
     * counting twice.
     */
    private final Map<String, NewsFeed> updatedFeeds;

    public FeedsUpdateTracker(List<NewsFeedProvider> feedProviders) {
        Intrinsics.checkNotNullParameter(feedProviders, "feedProviders");
        this.feedProviders = feedProviders;
        this.fsExecutor = ExecutorPool.INSTANCE.getFsExecutor();
        this.single = SingleSubject.create();
        this.updatedFeeds = new LinkedHashMap<>();
        // Subscribing here, before update is called, lets the callbacks that update triggers reach
        // this tracker.
        Iterator<NewsFeedProvider> iterator = this.feedProviders.iterator();
        while (iterator.hasNext()) {
            NewsFeedProvider newsFeedProvider = iterator.next();
            newsFeedProvider.addListener(this);
        }
    }

    private final void removeAsListener() {
        Iterator<NewsFeedProvider> iterator = this.feedProviders.iterator();
        while (iterator.hasNext()) {
            NewsFeedProvider newsFeedProvider = iterator.next();
            newsFeedProvider.removeListener(this);
        }
    }

    @Override
    public void onNewsFeedUpdated(String url, NewsFeed feed) {
        Intrinsics.checkNotNullParameter(url, "url");
        NewsFeed emptyFeed = NewsFeedParser.INSTANCE.emptyFeed();
        emptyFeed.setUrl(url);
        // A null feed becomes an empty feed carrying the URL, so a provider that returns nothing
        // still counts toward completion.
        NewsFeed updatedFeed = feed != null ? feed : emptyFeed;
        this.updatedFeeds.put(url, updatedFeed);
        // With three providers, the first two callbacks only log progress and the third schedules
        // the load.
        if (this.updatedFeeds.size() == this.feedProviders.size()) {
            this.fsExecutor.execute(() -> FeedsUpdateTracker.onNewsFeedUpdated$lambda$4(this));
            return;
        }
        Log.debug("LocalNews: waiting for feeds to finish, completed: " + this.updatedFeeds.size() + " of " + this.feedProviders.size());
    }

    // Loads the content of every updated feed from disk and completes the single
    private static final void onNewsFeedUpdated$lambda$4(FeedsUpdateTracker feedsUpdateTracker) {
        List<NewsFeedProvider> list = feedsUpdateTracker.feedProviders;
        ArrayList<String> arrayList = new ArrayList<String>();
        // Looping over providers rather than the map keeps the result in provider order.
        for (NewsFeedProvider newsFeedProvider : list) {
            NewsFeed newsFeed = feedsUpdateTracker.updatedFeeds.get(newsFeedProvider.getFeedUrl());
            if (newsFeed == null) continue;
            String contentFilePath = newsFeed.getContentFilePath();
            if (contentFilePath == null) {
                Log.warn("LocalNews: Feed doesn't have content file");
                continue;
            }
            String data = Helpers.loadStringFromDisk(new File(contentFilePath));
            if (data == null) {
                Log.warn("LocalNews: Data for feed @" + contentFilePath + " couldn't be loaded");
                continue;
            }
            arrayList.add(data);
        }
        // An empty list still completes the single; only a warning marks it.
        if (arrayList.isEmpty()) {
            Log.warn("LocalNews: Data for feeds couldn't be loaded");
        }
        // Unsubscribes before emitting, so later provider updates no longer reach this tracker.
        feedsUpdateTracker.removeAsListener();
        Log.debug("LocalNews: data size " + arrayList.size());
        feedsUpdateTracker.single.onSuccess(arrayList);
    }

    public final Single<List<String>> update() {
        Iterator<NewsFeedProvider> iterator = this.feedProviders.iterator();
        while (iterator.hasNext()) {
            NewsFeedProvider newsFeedProvider = iterator.next();
            newsFeedProvider.update();
        }
        SingleSubject<List<String>> singleSubject = this.single;
        Intrinsics.checkNotNullExpressionValue(singleSubject, "this.single");
        return singleSubject;
    }
}
