/*
 * Keeps one BannerAdView per banner id in the given storage and creates missing ones through the
 * adViewProvider function. adsAreVisible drives loading. Switching it to true loads the banners
 * that have a parent. Switching it to false disposes every banner and then preloads them all
 * again. Setting the same value twice does nothing.
 */
package fi.selbenix.maggio.library.ads

import android.content.Context
import fi.selbenix.common.AdViewContainer
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import kotlin.properties.Delegates

class FrontSectionBannerAdViewProvider(
        private val context: Context,
        private val adViewProvider: (adProvider: String?, data: String) -> AdViewContainer?,
        val bannerAdViews: FrontSectionBannerAdStorage
) {
    var adsAreVisible: Boolean by Delegates.observable(false) { _, old, new ->
        if (new != old) {
            if (new) {
                loadAdsIntoVisibleBanners()
            } else {
                invalidate()
                preloadCurrentBanners()
            }
        }
    }

    private fun loadAdsIntoVisibleBanners() {
        bannerAdViews.values.filter { bannerAdView -> bannerAdView.isInAVisiblePosition() }
            .forEach { it.load() }
    }

    private fun preloadCurrentBanners() {
        for (bannerAdView in bannerAdViews.values) {
            bannerAdView.preload()
        }
    }

    fun bannerViewForBanner(bannerAd: NewsBannerAd): BannerAdView? {
        // A cached banner is used first. Otherwise one is built from adProvider and adData, with
        // null data passed as "". If no container comes back, nothing is stored and null is
        // returned, so the next call tries again.
        val bannerAdView = bannerAdViews[bannerAd.id] ?: adViewProvider(bannerAd.adProvider, bannerAd.adData ?: "")?.let { adViewContainer ->
            BannerAdView(context, adViewContainer).also {
                bannerAdViews[bannerAd.id] = it
            }
        }

        // A cached banner is loaded again as well; BannerAdView ignores the callback if it already
        // holds the ad view.
        if (adsAreVisible) {
            bannerAdView?.load()
        }
        return bannerAdView
    }

    fun invalidate() {
        bannerAdViews.values.forEach { it.dispose() }
    }

    /**
     * Keeps banners in storage and resets them without sending the height-0 callback.
     */
    fun invalidateWithoutResizeCallbacks() {
        bannerAdViews.values.forEach { it.invalidateBanner() }
    }

    fun preloadAds(bannerAds: List<NewsBannerAd>) {
        bannerAds.forEach { bannerAd ->
            val id = bannerAd.id
            // Preloads an existing banner, or creates, stores and preloads a new one. Banners with
            // no container are skipped.
            bannerAdViews[id]?.preload() ?: run {
                adViewProvider(bannerAd.adProvider, bannerAd.adData ?: "")?.let { adViewContainer ->
                    BannerAdView(context, adViewContainer).also {
                        bannerAdViews[id] = it
                        it.preload()
                    }
                }
            }
        }
    }
}
