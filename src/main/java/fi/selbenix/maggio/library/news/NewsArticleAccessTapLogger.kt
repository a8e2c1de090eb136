/*
 * Suspend function that reports a paymeter get-access tap for the fragment's current article; when
 * there is no current article, it skips the report and returns null.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.analytics.PaywallAnalyticsHelperKt

import kotlinx.coroutines.CoroutineScope

class NewsArticleAccessTapLogger(private val fragment: NewsArticleFragment) : suspend (CoroutineScope) -> Unit? {
  override suspend fun invoke(scope: CoroutineScope): Unit? = fragment.currentArticle()?.let {
    PaywallAnalyticsHelperKt.onPaymeterGetAccessTapped(it)
  }
}
