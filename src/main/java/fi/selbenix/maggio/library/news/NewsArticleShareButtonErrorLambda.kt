/*
 * Handles a failed article fetch for sharing by logging a warning and hiding the fragment's share
 * button, if one exists.
 */
package fi.selbenix.maggio.library.news

import android.view.View

import fi.selbenix.common.Log

class NewsArticleShareButtonErrorLambda(
  private val sectionFeedArticle: NewsArticle,
  private val fragment: NewsArticleFragment
) : Function1<Throwable, Unit> {
  override fun invoke(it: Throwable) {
    Log.warn("Failed to fetch article for $sectionFeedArticle: $it")

    fragment.shareArticleButton?.visibility = View.GONE
  }
}
