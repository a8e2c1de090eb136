/*
 * Fetches the feed version of an article, logs a warning on error, and on success updates
 * previous-screen analytics.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.subscribeBy

class NewsArticleFetchLambda(
  private val article: NewsArticle,
  private val fragment: NewsArticleFragment
) : (NewsNetworking) -> Unit {
  override fun invoke(newsNetworking: NewsNetworking) {
    newsNetworking.articleFeedArticle(article)
      .subscribeBy(
        NewsArticleFetchErrorLogger(article),
        NewsArticlePreviousAnalyticsLambda(fragment)
      )
  }
}
