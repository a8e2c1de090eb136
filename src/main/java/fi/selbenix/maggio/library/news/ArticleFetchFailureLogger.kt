/*
 * Error callback that logs a warning naming the article whose feed-article request failed,
 * together with the throwable.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log

internal class ArticleFetchFailureLogger(private val article: NewsArticle) : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        Log.warn("Failed to fetch article for $article: $it")
    }
}
