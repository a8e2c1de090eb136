/*
 * Refreshes the news feeds for the user's tabs and reports back once they are done.
 * updateNewsFeeds gathers the tab configurations on the calling thread. Providers are then looked
 * up and preloaded on a CPU executor. An AllNewsFeedsUpdatedListener waits for all of them and
 * posts the completion to the main thread. In every path the completion runs through
 * mainThreadExecutor. Feed folders whose URL is no longer configured are purged in the same
 * background pass.
 */
package fi.selbenix.maggio.library.news;

import kotlin.jvm.internal.Intrinsics;
import android.content.SharedPreferences;

import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.UiThreadExecutor;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;

public final class NewsFeedsUpdater {
  private final Executor backgroundExecutor;
  /**
   * Package-private so that AllNewsFeedsUpdatedListener can post its completion through it.
   */
  final UiThreadExecutor mainThreadExecutor;
  private final UserProfile userProfile;
  private final SharedPreferences sharedPreferences;

  public NewsFeedsUpdater(UserProfile userProfile, SharedPreferences sharedPreferences) {
    Intrinsics.checkNotNullParameter(userProfile, "userProfile");
    Intrinsics.checkNotNullParameter(sharedPreferences, "sharedPreferences");
    this.userProfile = userProfile;
    this.sharedPreferences = sharedPreferences;
    this.backgroundExecutor = ExecutorPool.INSTANCE.getCpuExecutor();
    this.mainThreadExecutor = UiThreadExecutor.INSTANCE;
  }

  private static final void updateNewsFeeds$invokeCompletion(Function0 $completion) {
    Intrinsics.checkNotNullParameter($completion, "$completion");
    $completion.invoke();
  }

  // Runs on the background executor: preloads every news feed of the given tabs and purges stale feed folders
  private static final void updateNewsFeeds$lambda$7(List $tabConfigurations, NewsFeedsUpdater this$0, Function0 $completion) {
    Intrinsics.checkNotNullParameter($tabConfigurations, "$tabConfigurations");
    Intrinsics.checkNotNullParameter(this$0, "this$0");
    Intrinsics.checkNotNullParameter($completion, "$completion");
    // newsFeedUrls holds every configured URL and drives the purge. providerNewsFeedUrls holds
    // only URLs that got a provider and drives the waiting.
    ArrayList<String> newsFeedUrls = new ArrayList<>();
    ArrayList<NewsFeedProvider> newsFeedProvidersToUpdate = new ArrayList<>();
    ArrayList<String> providerNewsFeedUrls = new ArrayList<>();

    for (TabConfiguration targetTabConfig : (List<TabConfiguration>)$tabConfigurations) {
      NewsFeedClientConfiguration userNewsFeedConfig = targetTabConfig.newsFeedConfig;
      if (userNewsFeedConfig != null) {
        // Added even when no factory or provider exists, so its folder is still kept by the purge
        // below.
        newsFeedUrls.add(userNewsFeedConfig.getUrl());
        NewsFeedProviderFactory factory = NewsFeedProviderFactoryHolder.INSTANCE.getFactory();
        if (factory != null) {
          NewsFeedProvider newsFeedProvider = factory.getNewsFeedProvider(userNewsFeedConfig);
          if (newsFeedProvider != null) {
            newsFeedProvidersToUpdate.add(newsFeedProvider);
            providerNewsFeedUrls.add(userNewsFeedConfig.getUrl());
          }
        }
      }
    }

    // No provider to wait for, so the completion is posted straight away.
    if (newsFeedProvidersToUpdate.isEmpty()) {
      this$0.mainThreadExecutor.execute(() -> {
        updateNewsFeeds$invokeCompletion($completion);
      });
    } else {
      AllNewsFeedsUpdatedListener listener = new AllNewsFeedsUpdatedListener(providerNewsFeedUrls, this$0, $completion, newsFeedProvidersToUpdate);

      // The listener is added before preload, so a result delivered during preload is not missed.
      for (NewsFeedProvider newsFeedProvider : newsFeedProvidersToUpdate) {
        newsFeedProvider.addListener(listener);
        newsFeedProvider.preload();
      }
    }

    // Runs right after the preloads are started, without waiting for them to finish.
    NewsFeedProviderFactory purgeFactory = NewsFeedProviderFactoryHolder.INSTANCE.getFactory();
    if (purgeFactory != null) {
      purgeFactory.purgeOldFeedFolders(newsFeedUrls.toArray(new String[0]));
    }
  }

  public final void updateNewsFeeds(Function0 completion) {
    Intrinsics.checkNotNullParameter(completion, "completion");
    // A null result means no tabs are available, and the code falls through to post the completion
    // directly.
    TabConfiguration[] filteredTabConfigs = this.userProfile.getTabConfigurationsFilteredWithTabGroups();
    if (filteredTabConfigs != null) {
      List<TabConfiguration> tabConfigs = ArraysKt.toMutableList(filteredTabConfigs);
      String[] localNewsFeedIds = new LocalNewsFeedIdListManager(this.sharedPreferences).getIds();
      ArrayList<TabConfiguration> localNewsFeedTabConfigs = new ArrayList<>();

      // Each stored local feed ID is matched by identifier against the unfiltered tab list, taking
      // the first match; an ID with no matching tab is dropped.
      for (String localNewsFeedId : localNewsFeedIds) {
        TabConfiguration[] allTabConfigs = this.userProfile.getTabConfigurations();
        TabConfiguration localNewsFeedTabConfig = null;
        if (allTabConfigs != null) {
          for (TabConfiguration it : allTabConfigs) {
            if (Intrinsics.areEqual(it.getIdentifier(), localNewsFeedId)) {
              localNewsFeedTabConfig = it;
              break;
            }
          }
        }

        if (localNewsFeedTabConfig != null) {
          localNewsFeedTabConfigs.add(localNewsFeedTabConfig);
        }
      }

      tabConfigs.addAll(localNewsFeedTabConfigs);
      this.backgroundExecutor.execute(() -> {
        updateNewsFeeds$lambda$7(tabConfigs, this, completion);
      });
      return;
    }

    this.mainThreadExecutor.execute(() -> {
      updateNewsFeeds$invokeCompletion(completion);
    });
  }
}
