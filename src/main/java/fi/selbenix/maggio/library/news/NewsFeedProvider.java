/*
 * Keeps the latest successfully downloaded feed for one URL and pushes it to registered listeners.
 * Downloads go through a NewsFeedDownloader, which is built in the constructor with this provider
 * as its callback. Every download result, even a failed one, reaches onNewsFeedDownloaded. That
 * callback re-broadcasts the cached feed. When background skipping is enabled and the app is
 * reported to be in the background, all three update entry points do nothing.
 */
package fi.selbenix.maggio.library.news;

import kotlin.jvm.internal.Intrinsics;
import fi.selbenix.common.utils.RichieErrorReporting;

import java.util.ArrayList;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class NewsFeedProvider implements NewsFeedDownloader.Listener {
  private final boolean skipUpdatesInBackground;
  private final Function0 appIsInBackgroundProvider;
  private final String feedUrl;
  /**
   * Listeners are notified in the order they were added; adding the same listener twice makes it
   * receive each update twice.
   */
  private final ArrayList<NewsFeedProvider.NewsFeedUpdateListener> newsFeedUpdateListeners;
  private final NewsFeedDownloader newsFeedDownloader;
  /**
   * Replaced only by a non-null download result, so a failed download keeps the previous feed.
   */
  private NewsFeed lastSuccessfulUpdate;
  /**
   * Set by preload and cleared by every download result; update() and forced updateOnlyIfNoContent
   * calls neither check nor set it.
   */
  private boolean updating;

  public NewsFeedProvider(String feedUrl, boolean skipUpdatesInBackground, Function0 appIsInBackgroundProvider, Function1<? super NewsFeedDownloader.Listener, NewsFeedDownloader> newsFeedDownloaderFactory) {
    Intrinsics.checkNotNullParameter(feedUrl, "feedUrl");
    Intrinsics.checkNotNullParameter(appIsInBackgroundProvider, "appIsInBackgroundProvider");
    Intrinsics.checkNotNullParameter(newsFeedDownloaderFactory, "newsFeedDownloaderFactory");
    this.feedUrl = feedUrl;
    this.skipUpdatesInBackground = skipUpdatesInBackground;
    this.appIsInBackgroundProvider = appIsInBackgroundProvider;
    this.newsFeedUpdateListeners = new ArrayList<>();
    // The listener list is assigned before the factory receives this provider, so it already
    // exists if the downloader calls back early.
    this.newsFeedDownloader = newsFeedDownloaderFactory.invoke(this);
  }

  private final void postFeedUpdated(NewsFeed newsFeed) {

    // Iterate over a copy so listeners can add or remove themselves during the callback
    NewsFeedProvider.NewsFeedUpdateListener[] listeners = this.newsFeedUpdateListeners.toArray(new NewsFeedProvider.NewsFeedUpdateListener[this.newsFeedUpdateListeners.size()]);

    for (NewsFeedProvider.NewsFeedUpdateListener newsFeedUpdateListener : listeners) {
      newsFeedUpdateListener.onNewsFeedUpdated(this.feedUrl, newsFeed);
    }
  }

  public final void addListener(NewsFeedProvider.NewsFeedUpdateListener listener) {
    Intrinsics.checkNotNullParameter(listener, "listener");
    this.newsFeedUpdateListeners.add(listener);
  }

  @Override
  public void onNewsFeedDownloaded(NewsFeed newsFeed) {
    // Cleared before the null check, so a failed download also lets the next preload start.
    this.updating = false;
    if (newsFeed != null) {
      this.lastSuccessfulUpdate = newsFeed;
      RichieErrorReporting reporting = RichieErrorReporting.INSTANCE;
      String url = this.feedUrl;
      NewsItem[] items = newsFeed.getItems();
      // If the feed's items array is null, the count is printed as "null".
      reporting.addBreadcrumb("Feed " + url + " has been updated with " + (items != null ? items.length : null) + " items");
    } else {
      RichieErrorReporting.INSTANCE.addBreadcrumb("Feed " + this.feedUrl + " has been updated with a null");
    }

    // Listeners receive the cached feed, not the raw result: after a failure this is the previous
    // feed, or null if none has ever succeeded.
    this.postFeedUpdated(this.lastSuccessfulUpdate);
  }

  /**
   * Skips the download while one started by an earlier preload is still in flight, so repeated
   * calls give a single request.
   */
  public final void preload() {
    if (!this.skipBackgroundUpdate()) {
      if (!this.updating) {
        this.updating = true;
        this.updateContent(false);
      }
    }
  }

  public final void removeListener(NewsFeedProvider.NewsFeedUpdateListener listener) {
    Intrinsics.checkNotNullParameter(listener, "listener");
    this.newsFeedUpdateListeners.remove(listener);
  }

  /**
   * Always requests a forced download, even while another download is running.
   */
  public final void update() {
    if (!this.skipBackgroundUpdate()) {
      this.updateContent(true);
    }
  }

  public final void updateOnlyIfNoContent(boolean force) {
    if (!this.skipBackgroundUpdate()) {
      NewsFeed lastUpdate = this.lastSuccessfulUpdate;
      // With nothing cached and nothing in flight, downloads a feed, forced or through preload.
      // With nothing cached but a download running, the result arrives through the pending
      // callback.
      if (lastUpdate == null && !this.updating) {
        if (force) {
          this.updateContent(true);
        } else {
          this.preload();
        }
      } else {
        // Re-broadcasts the cached feed without downloading, so new listeners get content
        // immediately.
        lastUpdate = this.lastSuccessfulUpdate;
        if (lastUpdate != null) {
          this.postFeedUpdated(lastUpdate);
        }
      }
    }
  }

  private final boolean skipBackgroundUpdate() {
    // Both conditions must hold: with skipUpdatesInBackground false, the background provider is
    // never invoked.
    return this.skipUpdatesInBackground && ((Boolean)this.appIsInBackgroundProvider.invoke()).booleanValue();
  }

  private final void updateContent(boolean force) {
    this.newsFeedDownloader.download(force);
  }

  public final String getFeedUrl() {
    return this.feedUrl;
  }

  public final NewsFeed getLastSuccessfulUpdate() {
    return this.lastSuccessfulUpdate;
  }

  public static interface NewsFeedUpdateListener {
    void onNewsFeedUpdated(String feedUrl, NewsFeed newsFeed);
  }
}
