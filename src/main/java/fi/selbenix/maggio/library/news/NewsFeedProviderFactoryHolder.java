/*
 * Holds one process-wide NewsFeedProviderFactory in a static field. configure builds that factory
 * from the app's download, merge, ad, lifecycle and auth dependencies. Code such as
 * NewsFeedsUpdater then reads it through INSTANCE.
 */
package fi.selbenix.maggio.library.news;

import kotlin.jvm.internal.Intrinsics;
import fi.selbenix.common.ApplicationLifecycle;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.networking.ImpressionBeaconPoster;
import fi.selbenix.editions.internal.entitlements.JwtProvider;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class NewsFeedProviderFactoryHolder {
  public static final NewsFeedProviderFactoryHolder INSTANCE = new NewsFeedProviderFactoryHolder();
  /**
   * Static and public, so getFactory and setFactory on INSTANCE and direct access all share this
   * one value. It stays null until configure or setFactory runs, which is why readers check it for
   * null.
   */
  public static NewsFeedProviderFactory factory;

  /**
   * Each call replaces the previous factory. feedTransformer, purgePatterns and jwtProvider are
   * not null-checked and are passed to the factory as given.
   */
  public final void configure(IUrlDownloadQueue downloadQueue, Function0 mraidFileProvider, String assetsBaseDir, FeedTransformer feedTransformer, Function1 feedUrlProvider, Function1 mergeConfigProvider, Function1 newsFeedConfigProvider, MergeCallerFactory mergeCallerFactory, List<String> purgePatterns, ImpressionBeaconPoster impressionBeaconPoster, ApplicationLifecycle appLifecycle, JwtProvider jwtProvider) {
    Intrinsics.checkNotNullParameter(downloadQueue, "downloadQueue");
    Intrinsics.checkNotNullParameter(mraidFileProvider, "mraidFileProvider");
    Intrinsics.checkNotNullParameter(assetsBaseDir, "assetsBaseDir");
    Intrinsics.checkNotNullParameter(feedUrlProvider, "feedUrlProvider");
    Intrinsics.checkNotNullParameter(mergeConfigProvider, "mergeConfigProvider");
    Intrinsics.checkNotNullParameter(newsFeedConfigProvider, "newsFeedConfigProvider");
    Intrinsics.checkNotNullParameter(mergeCallerFactory, "mergeCallerFactory");
    Intrinsics.checkNotNullParameter(impressionBeaconPoster, "impressionBeaconPoster");
    Intrinsics.checkNotNullParameter(appLifecycle, "appLifecycle");
    factory = new NewsFeedProviderFactory(downloadQueue, mraidFileProvider, assetsBaseDir, feedTransformer, feedUrlProvider, mergeConfigProvider, newsFeedConfigProvider, mergeCallerFactory, purgePatterns, impressionBeaconPoster, appLifecycle, jwtProvider);
  }

  private NewsFeedProviderFactoryHolder() {
  }

  /**
   * Returns null before configuration, or after setFactory(null).
   */
  public final NewsFeedProviderFactory getFactory() {
    return factory;
  }

  public final void setFactory(NewsFeedProviderFactory factory) {
    NewsFeedProviderFactoryHolder.factory = factory;
  }
}
