/*
 * Decides which paywall presentation an article gets by asking NewsPaywall for the article's
 * access state and mapping that state to a ViewModel. viewModel is the entry point and returns a
 * Single; without a paywall it answers at once, otherwise the mapping runs inside map on the
 * access-state Single. viewModelFromAccessState reads meter settings and texts from the paywall on
 * each call. It consults AssetPackHtmlProvider to fall back to the full paywall, or to no paywall,
 * when the overlay HTML file is not available.
 */
package fi.selbenix.maggio.library.news.paywall

import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.NewsArticleAccessSource
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.rxjava.Single

internal class ViewModelProvider
internal constructor(
    private val paywall: NewsPaywall?,
    private val paywallHtmlProvider: AssetPackHtmlProvider
) {

    // Taken once when the provider is built, and used only to supply the default get-access button
    // title.
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    fun viewModel(article: NewsArticle): Single<ViewModel> {
        // With no paywall configured nothing is gated: state NONE and a free-story count of 0 are
        // returned without any access lookup.
        paywall ?: return Single.just(ViewModel(ViewModel.State.NONE, freeStoriesLeft = 0))
        return paywall.accessStateForArticle(article).map { accessState ->
            viewModelFromAccessState(accessState, paywall)
        }
    }

    private fun viewModelFromAccessState(
        paywallAccessState: NewsArticleAccessState,
        paywall: NewsPaywall
    ): ViewModel {
        val hasMeter = paywall.meter
        // The paywall's own text wins; the localized button title is used only when that text is
        // null.
        val getAccessText =
            paywall.getAccessText
                ?: localeContext.getString(R.string.ui_paymeter_get_access_button_title)
        val freeStoriesLeft = paywall.numberOfRemainingFreeArticles
        // When true, meterStripText is left null in every branch below, while the get-access text
        // is still passed.
        val hideMeterStrip = paywall.meter.meterConfig.hideMeterStrip

        // The when has no else branch, so a new NewsArticleAccessState subtype needs its own
        // branch here.
        return when (paywallAccessState) {
            is NewsArticleAccessState.HasAccess -> {
                val isAccessGrantedFromPaywall =
                    paywallAccessState.source is NewsArticleAccessSource.AccessToEverything
                val isAccessGrantedFromEntitlements =
                    paywallAccessState.source is NewsArticleAccessSource.Entitlements
                val isAccessGrantedFromFreeArticles =
                    paywallAccessState.source is NewsArticleAccessSource.Free

                // These three sources mean full access, so no UI is shown; any other source still
                // shows the meter strip. Example: source Free gives NONE, while another source
                // with hideMeterStrip true gives METER_STRIP with a null strip text but the
                // get-access text set.
                if (
                    isAccessGrantedFromPaywall ||
                        isAccessGrantedFromEntitlements ||
                        isAccessGrantedFromFreeArticles
                ) {
                    ViewModel(
                        state = ViewModel.State.NONE,
                        freeStoriesLeft = freeStoriesLeft
                    )
                } else {
                    ViewModel(
                        state = ViewModel.State.METER_STRIP,
                        meterStripText =
                            if (hideMeterStrip) null else paywall.remainingFreeArticlesStateText,
                        meterStripGetAccessText = getAccessText,
                        freeStoriesLeft = freeStoriesLeft
                    )
                }
            }
            is NewsArticleAccessState.NoAccess -> {
                // The overlay is shown only when the provider can supply its HTML; otherwise
                // nothing is shown, though paywallOverlayFile is still set.
                val state =
                    if (paywallHtmlProvider.file(AssetPackHtmlFile.PaywallOverlay) == null) {
                        ViewModel.State.NONE
                    } else {
                        ViewModel.State.PAYWALL_OVERLAY
                    }
                ViewModel(
                    state = state,
                    paywallOverlayFile = AssetPackHtmlFile.PaywallOverlay,
                    freeStoriesLeft = freeStoriesLeft
                )
            }
            is NewsArticleAccessState.MeteredPaywallNeedsEntitlements,
            is NewsArticleAccessState.MeteredPaywallFull -> {
                val showEntitlementsPaywall = hasMeter.meterConfig.showFullPaywallWhenAllArticlesUsed
                val isFull = paywallAccessState is NewsArticleAccessState.MeteredPaywallFull
                when {
                    // Only a full meter with showFullPaywallWhenAllArticlesUsed goes straight to
                    // the paywall screen; MeteredPaywallNeedsEntitlements always takes the else
                    // branch.
                    showEntitlementsPaywall && isFull ->
                        ViewModel(
                            state = ViewModel.State.PAYWALL,
                            paywallFile = AssetPackHtmlFile.PaywallScreen,
                            freeStoriesLeft = freeStoriesLeft
                        )
                    else -> {
                        // Here a missing overlay file falls back to the full paywall rather than
                        // to NONE. Example: MeteredPaywallFull with the setting off and no overlay
                        // file gives PAYWALL with paywallFile PaywallScreen; with the file present
                        // it gives PAYWALL_OVERLAY and a null paywallFile.
                        val state =
                            if (paywallHtmlProvider.file(AssetPackHtmlFile.PaywallOverlay) == null) {
                                ViewModel.State.PAYWALL
                            } else {
                                ViewModel.State.PAYWALL_OVERLAY
                            }
                        ViewModel(
                            state = state,
                            meterStripText = if (hideMeterStrip) null else paywall.remainingFreeArticlesStateText,
                            meterStripGetAccessText = getAccessText,
                            meterOverlayFile = AssetPackHtmlFile.PaywallScreen,
                            paywallFile = if (state == ViewModel.State.PAYWALL)
                                AssetPackHtmlFile.PaywallScreen else null,
                            paywallOverlayFile = AssetPackHtmlFile.PaywallOverlay,
                            freeStoriesLeft = freeStoriesLeft
                        )
                    }
                }
            }
            is NewsArticleAccessState.CanBeAccessedViaMeteredPaywall ->
                ViewModel(
                    state = ViewModel.State.METER_OVERLAY,
                    meterStripText = if (hideMeterStrip) null else paywall.remainingFreeArticlesStateText,
                    meterStripGetAccessText = getAccessText,
                    meterOverlayFile = AssetPackHtmlFile.MeteredArticleOverlay,
                    freeStoriesLeft = freeStoriesLeft
                )
            is NewsArticleAccessState.NeedsPremiumAccess ->
                ViewModel(
                    state = ViewModel.State.PAYWALL,
                    paywallFile = AssetPackHtmlFile.PaywallScreen,
                    freeStoriesLeft = freeStoriesLeft
                )
            is NewsArticleAccessState.NeedsPremiumAccessWithPaywallOverlay ->
                ViewModel(
                    state = ViewModel.State.PAYWALL_OVERLAY,
                    paywallOverlayFile = AssetPackHtmlFile.PaywallOverlay,
                    freeStoriesLeft = freeStoriesLeft
                )
            is NewsArticleAccessState.Unknown -> {
                // An unknown access state shows no paywall but still reports the remaining free
                // stories.
                ViewModel(
                    state = ViewModel.State.NONE,
                    freeStoriesLeft = freeStoriesLeft
                )
            }
        }
    }
}
