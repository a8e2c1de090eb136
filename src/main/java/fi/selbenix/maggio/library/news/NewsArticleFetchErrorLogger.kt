/*
 * Logs a warning naming the article and the throwable when an article fetch fails.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log

class NewsArticleFetchErrorLogger(private val article: NewsArticle) : Function1<Throwable, Unit> {
  override fun invoke(it: Throwable): Unit =
    Log.warn("Failed to fetch article for $article: $it")
}
