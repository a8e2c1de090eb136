/*
 * Passes the fetched article's analyticsData to the fragment's previous-screen tracker, and does
 * nothing when that tracker is null.
 */
package fi.selbenix.maggio.library.news

class NewsArticlePreviousAnalyticsLambda(private val fragment: NewsArticleFragment) :
  Function1<NewsArticleFeedArticle, Unit> {
  override fun invoke(articleFeedArticle: NewsArticleFeedArticle): Unit =
    fragment.previousAnalyticsDataTracker?.userDidNavigateToScreenWithAnalyticsData(articleFeedArticle.analyticsData) ?: Unit
}
