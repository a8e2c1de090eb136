/*
 * Pushes any Fragment onto a FragmentPresenter under the tag NewsArticleFragment, whatever its
 * actual type.
 */
package fi.selbenix.maggio.library.news

import androidx.fragment.app.Fragment

import fi.selbenix.maggio.library.ui.FragmentPresenter

internal class NewsArticleRemotePushFragmentLambda(private val fragment: Fragment) : Function1<FragmentPresenter, Unit> {
  override fun invoke(it: FragmentPresenter) {
    it.pushFragment(fragment, "NewsArticleFragment")
  }
}
