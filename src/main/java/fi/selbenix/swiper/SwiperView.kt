package fi.selbenix.swiper

import android.annotation.SuppressLint
import android.content.Context

import androidx.appcompat.widget.LinearLayoutCompat

import fi.selbenix.common.Log
import fi.selbenix.swiper.Swiper.DataSource
import fi.selbenix.swiper.Swiper.Delegate

import kotlin.ranges.IntRange

import kotlinx.coroutines.flow.SharedFlow

@SuppressLint("ViewConstructor")
class SwiperView(
    context: Context,
    private val dataSource: DataSource,
    delegate: Delegate
) : LinearLayoutCompat(context), Swiper {

    private val viewPager: SwiperViewPager = SwiperViewPager(context)
    private val pagerAdapter: SwiperPagerAdapter = SwiperPagerAdapter(dataSource, delegate)

    init {
        viewPager.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // The adapter is registered as a page-change listener as well, so it can report pan
        // progress to the delegate.
        viewPager.addOnPageChangeListener(pagerAdapter)
        viewPager.adapter = pagerAdapter
        // Keeps one page on each side of the current page instantiated.
        viewPager.offscreenPageLimit = 1

        addView(viewPager)
    }

    // Swiper

    override fun getCurrentPageIndex(): Int {
        // Reports -1 when there are no pages, because currentItem is 0 even when the pager is
        // empty.
        return if (dataSource.pageCount > 0) viewPager.currentItem else -1
    }

    override fun getPageCount() = dataSource.pageCount

    override fun insertPage(index: Int) {
        Log.debug("insertPage: $index")

        // Read before the insert, because the adapter refresh can move currentItem.
        val currentPageIndex = viewPager.currentItem

        pagerAdapter.insertPage(index)

        // keep the same page shown when a page is inserted at or before it
        if (index <= currentPageIndex) {
            viewPager.setCurrentItem(currentPageIndex + 1, false)
        }
    }

    /**
     * Insert the specified range of pages without updating page change callbacks.
     */
    fun insertPagesQuietly(pageIndexes: IntRange) {
        // Indexes are applied in order, each against the already shifted pages, so an ascending
        // range inserts a contiguous block.
        pageIndexes.forEach { index ->
            val currentPageIndex = viewPager.currentItem

            pagerAdapter.insertPage(index, notifyChanged = false)

            // keep the same page shown when a page is inserted at or before it
            if (index <= currentPageIndex) {
                viewPager.setCurrentItem(currentPageIndex + 1, false)
            }
        }
    }

    override fun reloadData() {
        Log.debug("reloadData")

        pagerAdapter.reloadData()
    }

    override fun removePage(index: Int) {
        Log.debug("removePage: $index")

        val currentPageIndex = viewPager.currentItem

        pagerAdapter.removePage(index)

        // keep the same page shown when a page before it is removed
        if (index < currentPageIndex) {
            viewPager.setCurrentItem(currentPageIndex - 1, false)
        }
    }

    /**
     * Remove the specified page without updating page change callbacks.
     */
    fun removePageQuietly(index: Int) {
        val currentPageIndex = viewPager.currentItem

        pagerAdapter.removePage(index, notifyChanged = false)

        // keep the same page shown when a page before it is removed
        if (index < currentPageIndex) {
            viewPager.setCurrentItem(currentPageIndex - 1, false)
        }
    }

    override fun setCurrentPageIndex(index: Int, smoothScroll: Boolean) {
        Log.debug("setCurrentPageIndex: $index, $smoothScroll")

        viewPager.setCurrentItem(index, smoothScroll)
    }

    val currentPageFlow: SharedFlow<Int>
        get() {
            return pagerAdapter.currentPageFlow
        }

    fun notifyDataSetChanged() {
        pagerAdapter.notifyDataSetChanged()
    }

    fun notifyOfUpdateCompletion() {
        pagerAdapter.notifyOfUpdateCompletion()
    }

    fun setSwipeEnabled(enabled: Boolean) {
        viewPager.setSwipeEnabled(enabled)
    }
}
