/*
 * Builds a Single that waits for the shared NewsNetworking and then fetches the given article's
 * feed article through it.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleSource

internal object PaywallArticleSingleFactory : (NewsArticle) -> Single<NewsArticleFeedArticle> {
    override fun invoke(article: NewsArticle): Single<NewsArticleFeedArticle> {
        return Provider.newsNetworking.single
                .flatMap(PaywallArticleFeedFetcher(article)::invoke)
    }

    /**
     * Runs the function and casts its result to SingleSource, throwing ClassCastException
     * otherwise.
     */
    @JvmStatic
    fun applyFunction(function: (Any) -> Any, value: Any): SingleSource<*> {
        return function(value) as SingleSource<*>
    }
}
