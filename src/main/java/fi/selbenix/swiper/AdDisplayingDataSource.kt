package fi.selbenix.swiper

import android.content.Context
import android.view.View
import fi.selbenix.ads.AdView

/**
 * Sits between a swiper and the caller's data source and delegate, mixing the ad pages of the
 * policy into the caller's pages. The swiper sees all pages; the caller's source and delegate see
 * their own indexes only, an ad page's index reading as -1 in pans. As a Swiper it answers for all
 * pages.
 */
internal class AdDisplayingDataSource(private val policy: AdViewDisplayPolicy) :
    Swiper, Swiper.DataSource, Swiper.Delegate, Swiper.DataSource.Listener {

    private var originDataSource: Swiper.DataSource? = null
    private var originDelegate: Swiper.Delegate? = null
    private var swiper: Swiper? = null
    private var listener: Swiper.DataSource.Listener? = null
    private var isReloading = false

    fun setOriginDataSource(dataSource: Swiper.DataSource) {
        originDataSource = dataSource
        dataSource.setListener(this)
    }

    fun setOriginDelegate(delegate: Swiper.Delegate) {
        originDelegate = delegate
    }

    fun setSwiper(swiper: Swiper) {
        this.swiper = swiper
    }

    // Swiper

    override fun getCurrentPageIndex(): Int = swiper?.currentPageIndex ?: -1

    /**
     * Origin pages plus the policy's ad pages, for example 10 + 2 gives 12.
     */
    override fun getPageCount(): Int = (originDataSource?.pageCount ?: 0) + policy.adViewCount

    /** The policy places ads only on reload, so a changed page list reloads the pages. */
    override fun insertPage(index: Int) = reloadData()

    /**
     * Reloads everything, like insertPage, because ads are placed only on reload.
     */
    override fun removePage(index: Int) = reloadData()

    override fun reloadData() {
        // The policy gets the origin page count before the swiper asks for any page.
        policy.onWillReloadData(originDataSource?.pageCount ?: 0)
        // isReloading stays true only while the swiper reloads, so appearances during that call
        // reach the policy with reload set.
        isReloading = true
        swiper?.reloadData()
        isReloading = false
        policy.onDidReloadData()
    }

    override fun setCurrentPageIndex(index: Int, smoothScroll: Boolean) {
        swiper?.setCurrentPageIndex(index, smoothScroll)
    }

    // DataSource

    override fun getContentForPage(position: Int, context: Context): View {
        // When the policy has no view, an empty View is returned, so the swiper always gets
        // content.
        if (policy.isAdIndex(position)) {
            return policy.getAdViewForPage(position, context) ?: View(context)
        }
        // The origin data source must be set before the swiper asks for non-ad pages.
        return originDataSource!!.getContentForPage(policy.originIndex(position), context)
    }

    override fun onDidRemovePage(view: View, position: Int) {
        // Ad views go to the policy and never reach the caller's source; other views reach it with
        // their origin index.
        if (view is AdView) {
            policy.onRemovedPage(view, position, false)
        } else {
            originDataSource?.onDidRemovePage(view, policy.originIndex(position))
        }
    }

    override fun setListener(listener: Swiper.DataSource.Listener?) {
        this.listener = listener
    }

    /**
     * A change in the caller's data reloads all pages, so the ads are placed again.
     */
    override fun onDataChanged() {
        reloadData()
    }

    // Delegate

    override fun onPageDidAppear(index: Int) {
        // While the policy itself adds or removes pages, neither the caller nor the policy hears
        // of appearances.
        if (policy.areAppearanceCallbacksDisabled()) return
        val isAd = policy.isAdIndex(index)
        if (!isAd) {
            // The caller hears of an appearance before the policy does.
            originDelegate?.onPageDidAppear(policy.originIndex(index))
        }
        swiper?.let { policy.onPageAppeared(it, index, isAd, isReloading) }
    }

    override fun onPageDidDisappear(index: Int) {
        if (policy.areAppearanceCallbacksDisabled()) return
        val isAd = policy.isAdIndex(index)
        // The policy hears of a disappearance before the caller does.
        swiper?.let { policy.onPageDisappeared(it, index, isAd) }
        if (!isAd) {
            originDelegate?.onPageDidDisappear(policy.originIndex(index))
        }
    }

    override fun onPan(percent: Float, fromIndex: Int, toIndex: Int) {
        // A swipe to or from an ad page reaches the caller with -1 for that side.
        originDelegate?.onPan(percent, policy.originIndex(fromIndex), policy.originIndex(toIndex))
    }
}
