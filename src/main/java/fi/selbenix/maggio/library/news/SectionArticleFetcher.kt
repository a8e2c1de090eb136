/*
 * A callback run with the networking service. It requests the feed article for the stored article
 * and sends the result either to the warning log or to the fragment's top bar.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.subscribeBy

internal class SectionArticleFetcher(
        private val article: NewsArticle,
        private val fragment: NewsArticleFragment,
) : (NewsNetworking) -> Unit {

    override fun invoke(newsNetworking: NewsNetworking) {
        // The first handler takes a Throwable and the second takes the fetched article, so a
        // failure is only logged and leaves the top bar unchanged.
        newsNetworking.articleFeedArticle(article).subscribeBy(
                ArticleFetchFailureLogger(article),
                TopBarArticleUpdater(fragment)
        )
    }
}
