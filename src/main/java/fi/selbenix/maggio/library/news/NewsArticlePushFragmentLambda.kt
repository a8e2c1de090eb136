/*
 * Pushes the given NewsArticleFragment onto a FragmentPresenter under the tag NewsArticleFragment.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.ui.FragmentPresenter

internal class NewsArticlePushFragmentLambda(private val fragment: NewsArticleFragment) : Function1<FragmentPresenter, Unit> {
  override fun invoke(it: FragmentPresenter) {
    it.pushFragment(fragment, "NewsArticleFragment")
  }
}
