/*
 * Closes the top screen by popping a fragment from the given FragmentPresenter.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.ui.FragmentPresenter

internal object NewsArticleCloseSwiperLambda : Function1<FragmentPresenter, Unit> {
  override fun invoke(it: FragmentPresenter) {
    it.popFragment()
  }
}
