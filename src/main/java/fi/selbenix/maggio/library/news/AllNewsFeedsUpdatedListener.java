/*
 * Waits until a given set of feed URLs have all reported an update, then runs a completion
 * callback once on the main thread. NewsFeedsUpdater registers one instance on every provider it
 * preloads. Each provider callback removes its URL from urlsToUpdate. When that list becomes
 * empty, the listener posts to the updater's main-thread executor. There the completion runs and
 * the listener detaches itself from every provider.
 */
package fi.selbenix.maggio.library.news;

import kotlin.jvm.internal.Intrinsics;
import fi.selbenix.common.UiThreadExecutor;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class AllNewsFeedsUpdatedListener implements NewsFeedProvider.NewsFeedUpdateListener {
  /**
   * Set the first time the posted task runs, so any later posted task does nothing.
   */
  private boolean completionCalled;
  final NewsFeedsUpdater updater;
  final Function0 completion;
  final ArrayList<NewsFeedProvider> newsProviders;
  private List<String> urlsToUpdate;

  public AllNewsFeedsUpdatedListener(ArrayList<String> newsFeedUrls, NewsFeedsUpdater updater, Function0 completion, ArrayList<NewsFeedProvider> newsProviders) {
    this.updater = updater;
    this.completion = completion;
    this.newsProviders = newsProviders;
    // Copied into a separate mutable list so that removing URLs never changes the caller's list.
    this.urlsToUpdate = CollectionsKt.toMutableList(newsFeedUrls);
  }

  /**
   * Runs on the main thread; listeners are removed only after the completion has been invoked.
   */
  private static final void onNewsFeedUpdated$lambda$1(AllNewsFeedsUpdatedListener this$0, Function0 $completion, ArrayList $newsProviders) {
    Intrinsics.checkNotNullParameter(this$0, "this$0");
    Intrinsics.checkNotNullParameter($completion, "$completion");
    Intrinsics.checkNotNullParameter($newsProviders, "$newsProviders");
    if (!this$0.completionCalled) {
      this$0.completionCalled = true;
      $completion.invoke();

      for (Object provider : $newsProviders) {
        ((NewsFeedProvider)provider).removeListener(this$0);
      }
    }
  }

  @Override
  public void onNewsFeedUpdated(String url, NewsFeed feed) {
    Intrinsics.checkNotNullParameter(url, "url");
    // Removes only one occurrence, so a URL listed twice needs two callbacks; a URL not in the
    // list leaves it unchanged.
    this.urlsToUpdate.remove(url);
    if (this.urlsToUpdate.isEmpty()) {
      UiThreadExecutor executor = this.updater.mainThreadExecutor;
      Function0 completion = this.completion;
      ArrayList<NewsFeedProvider> newsProviders = this.newsProviders;
      // Every callback that finds the list empty posts a task, including repeats after completion,
      // and completionCalled makes only the first one act.
      executor.execute(() -> {
        onNewsFeedUpdated$lambda$1(this, completion, newsProviders);
      });
    }
  }

  public final void setUrlsToUpdate(List<String> urlsToUpdate) {
    Intrinsics.checkNotNullParameter(urlsToUpdate, "<set-?>");
    this.urlsToUpdate = urlsToUpdate;
  }

  public final boolean getCompletionCalled() {
    return this.completionCalled;
  }

  public final List<String> getUrlsToUpdate() {
    return this.urlsToUpdate;
  }

  public final void setCompletionCalled(boolean completionCalled) {
    this.completionCalled = completionCalled;
  }
}
