/*
 * A no-argument callback that shares the stored feed article through shareWithArticleFeedArticle,
 * using the Context it was created with.
 */
package fi.selbenix.maggio.library.news

import android.content.Context

internal class ArticleShareCallback(
        private val articleFeedArticle: NewsArticleFeedArticle,
        private val context: Context,
) : () -> Unit {

    override fun invoke() {
        shareWithArticleFeedArticle(articleFeedArticle, context)
    }
}
