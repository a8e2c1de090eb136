/*
 * Success callback that passes each fetched feed article to the fragment's
 * updateTopBarWithArticle.
 */
package fi.selbenix.maggio.library.news

internal class TopBarArticleUpdater(
        private val fragment: NewsArticleFragment
) : (NewsArticleFeedArticle) -> Unit {
    override fun invoke(articleFeedArticle: NewsArticleFeedArticle) {
        fragment.updateTopBarWithArticle(articleFeedArticle)
    }
}
