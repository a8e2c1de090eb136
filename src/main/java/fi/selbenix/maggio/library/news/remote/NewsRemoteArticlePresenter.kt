/*
 * Opens a remote news article on screen: presentArticleWithId builds a downloader from the
 * configured base URL, downloads on the main scope, then pushes either the single-article reader
 * or the news article fragment, chosen by the Provider.useSingleArticleReader flag. The completion
 * callback, if given, receives the push result, or false when downloading or parsing throws.
 */
package fi.selbenix.maggio.library.news.remote

import android.app.Activity
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsArticleFragment
import fi.selbenix.maggio.library.news.NewsArticleReaderFragment
import fi.selbenix.maggio.library.news.NewsArticlesTracker
import fi.selbenix.maggio.library.news.RemoteArticlesConfig
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener

class NewsRemoteArticlePresenter(
  val config: RemoteArticlesConfig,
) {
  /**
   * Read once when the presenter is built; when it is null, the non-reader path skips recording
   * the article.
   */
  private val articlesTracker: NewsArticlesTracker? = NewsArticlesTracker.configuredInstance

  fun presentArticleWithId(
    articleId: String,
    activity: Activity,
    navigationSource: PageViewEventListener.PageViewEventNavigationSource,
    updateFrontTab: Boolean,
    userProfile: UserProfile,
    accessEntitlements: List<String>?,
    completion: ((Boolean) -> Unit)?
  ) {
    val downloader = NewsArticleDownloader(config.remoteArticlesDownloadBaseUrl, Provider.urlAsyncFactory.get()!!)
    Scopes.main.launchWithOuterScope {
      // runCatching turns any exception from downloading or parsing, including the missing-data
      // one, into a failed result instead of letting it escape the launched coroutine.
      val articleResult = runCatching {
        downloader.downloadArticle(articleId)
      }

      if (articleResult.isSuccess) {
        val article = articleResult.getOrThrow()
        if (Provider.useSingleArticleReader.value) {
          val result = NewsArticleReaderFragment.pushArticleFragment(
            activity = activity,
            article = article,
            newsArticlesDisplayConfiguration = config.singleArticleDisplayConfiguration,
            section = "",
            navigationSource = navigationSource,
            context = null,
          )
          completion?.invoke(result)
        } else {
          // Only this path records the article on the tracker, and it does so before the fragment
          // is pushed.
          articlesTracker?.latestRemoteArticleDownloaded = article
          val result = NewsArticleFragment.pushNewsArticleFragmentForRemoteArticle(
            activity,
            article,
            config.singleArticleDisplayConfiguration,
            navigationSource,
            updateFrontTab,
            userProfile,
            accessEntitlements,
          )
          completion?.invoke(result)
        }
      } else {
        completion?.invoke(false)
      }
    }
  }
}
