/*
 * Success callback that sets the fragment's share button visibility from whether the fetched
 * article carries a share link.
 */
package fi.selbenix.maggio.library.news

import android.view.View

internal class ShareButtonVisibilityUpdater(
        private val fragment: NewsArticleFragment,
) : (NewsArticleFeedArticle) -> Unit {

    override fun invoke(fetchedArticle: NewsArticleFeedArticle) {
        // A null link and an empty link both give GONE. With ?., nothing happens when the fragment
        // currently has no button.
        if (fetchedArticle.shareLinkUrl.isNullOrEmpty()) {
            fragment.shareArticleButton?.visibility = View.GONE
        } else {
            fragment.shareArticleButton?.visibility = View.VISIBLE
        }
    }
}
