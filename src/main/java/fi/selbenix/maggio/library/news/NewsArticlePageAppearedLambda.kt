/*
 * Handles an article page appearing, using its paywall ViewModel. It updates the fragment's
 * paywall and sends either an overlay navigation event or page-view analytics. It then starts the
 * article fetch and resets the navigation source and requested-access state.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.paywall.ViewModel

internal class NewsArticlePageAppearedLambda(
  private val fragment: NewsArticleFragment,
  private val article: NewsArticle,
  private val pageIndex: Int
) : Function1<ViewModel, Unit> {
  override fun invoke(paywallViewModel: ViewModel) {
    fragment.updatePaywall(paywallViewModel, article)

    val hasPaymeterOverlay = (paywallViewModel.meterOverlayFile != null || paywallViewModel.paywallOverlayFile != null)
    val hasPaywall = paywallViewModel.paywallFile != null

    // A meter or paywall overlay file, or a paywall file, routes to the overlay listener instead
    // of page-view analytics.
    if (hasPaymeterOverlay || hasPaywall) {
      fragment.eventListener.onNavigatedToPageWithOverlay(article)
    } else {
      fragment.analyticsSendOnNavigatedToPage(article, pageIndex)
    }

    Provider.newsNetworking.last(NewsArticleFetchLambda(article, fragment))

    fragment.navigationSource = PageViewEventListener.PageViewEventNavigationSource.ARTICLE

    fragment.analyticsRequestedAccessForArticle = null
  }
}
