/*
 * Fetches the feed article for one captured NewsArticle from whatever NewsNetworking it is given;
 * PaywallArticleSingleFactory uses it as its flatMap step.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.rxjava.SingleSource

internal class PaywallArticleFeedFetcher(private val article: NewsArticle) : (NewsNetworking) -> SingleSource<out NewsArticleFeedArticle> {
    override fun invoke(it: NewsNetworking): SingleSource<NewsArticleFeedArticle> {
        return it.articleFeedArticle(article)
    }
}
