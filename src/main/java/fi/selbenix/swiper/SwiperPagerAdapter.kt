/*
 * Adapts a page DataSource to a ViewPager by creating page views on demand and tracking each live
 * view in an Item, whose index follows inserts and removals. ViewPager drives instantiateItem,
 * getItemPosition and setPrimaryItem. setPrimaryItem compares the new primary position with
 * currentPageIndex and reports disappear and appear to the Delegate and to currentPageFlow.
 * insertPage and removePage shift the stored indexes first and then refresh the pager with
 * isInsertingOrRemovingPages set, so the structural change alone fires no callbacks from
 * setPrimaryItem. Scroll progress is forwarded to the delegate as a pan between a position and the
 * next one.
 */
package fi.selbenix.swiper

import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import fi.selbenix.common.Log
import fi.selbenix.swiper.Swiper.DataSource
import fi.selbenix.swiper.Swiper.Delegate

import java.util.HashSet

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

internal class SwiperPagerAdapter(
    private val dataSource: DataSource,
    private val delegate: Delegate
) : PagerAdapter(), ViewPager.OnPageChangeListener, DataSource.Listener {

    /**
     * Set around refreshes caused by insert, remove or update, so setPrimaryItem only records the
     * new position instead of firing disappear and appear callbacks.
     */
    private var isInsertingOrRemovingPages = false
    /**
     * Stays -1 until the first setPrimaryItem; a negative value means no page has appeared, so no
     * disappear callback is sent.
     */
    private var currentPageIndex = -1
    /**
     * Holds each Item returned by instantiateItem and not yet destroyed; insertPage, removePage
     * and reloadData rewrite their indexes in place.
     */
    private val items = HashSet<Item>()

    /**
     * With replay 1 a new collector gets the last position at once; tryEmit never suspends, and
     * when slow collectors fill the buffer the newest position is dropped.
     */
    private val pageFlow: MutableSharedFlow<Int> = MutableSharedFlow(
        replay = 1,
        extraBufferCapacity = 3,
        onBufferOverflow = BufferOverflow.DROP_LATEST
    )
    val currentPageFlow: SharedFlow<Int> = pageFlow

    init {
        @Suppress("LeakingThis")
        dataSource.setListener(this)
    }

    private fun postOnPageDidAppear(position: Int) {
        // Skips both notifications when the source has no pages, for example after the last page
        // is removed.
        if (this.count > 0) {
            pageFlow.tryEmit(position)
            delegate.onPageDidAppear(position)
        }
    }

    /**
     * Detaches the view, tells the data source which position it left and forgets the Item;
     * objects that are not Items are ignored.
     */
    override fun destroyItem(container: ViewGroup, position: Int, ob: Any) {
        when (ob) {
            is Item -> {
                container.removeView(ob.view)
                Log.debug("destroyItem: $ob")
                val view = ob.view
                if (view != null) dataSource.onDidRemovePage(view, position)
                items.remove(ob)
            }
        }
    }

    override fun getCount(): Int {
        Log.verbose("")

        return dataSource.pageCount
    }

    /**
     * Returning the stored index lets ViewPager keep a view at its shifted slot, while
     * POSITION_NONE, set by removePage or reloadData, makes it destroy the view.
     */
    override fun getItemPosition(ob: Any): Int {
        when (ob) {
            is Item -> {
                Log.debug("object: $ob")
                return ob.index
            }

            else -> throw IllegalStateException()
        }
    }

    /**
     * Shifts each live item at or after index up by one: inserting at 2 turns 0,1,2,3 into
     * 0,1,3,4. With notifyChanged false the pager is not refreshed, and the caller must notify
     * later.
     */
    fun insertPage(index: Int, notifyChanged: Boolean = true) {
        for (item in items) {
            Log.debug("insertPage before: $item")
            if (item.index >= index) item.index += 1
            Log.debug("insertPage after: $item")
        }

        if (!notifyChanged) {
            return
        }

        isInsertingOrRemovingPages = true
        notifyDataSetChanged()
        isInsertingOrRemovingPages = false
    }

    /**
     * Asks the data source for the view, attaches it and records it as an Item at this position.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = dataSource.getContentForPage(position, container.context)
        container.addView(view)

        return Item().apply {
            this.view = view
            index = position
            items.add(this)

            Log.debug("instantiateItem: $this")
        }
    }

    override fun isViewFromObject(view: View, ob: Any): Boolean {
        when (ob) {
            is Item -> {
                Log.verbose("view = $view, item = $ob")

                // An item marked POSITION_NONE no longer matches its view, even while the view is
                // still attached.
                return view === ob.view && ob.index != POSITION_NONE
            }

            else -> throw IllegalStateException()
        }
    }

    /**
     * Refreshes the pager after quiet insert or remove calls without firing appear or disappear
     * callbacks.
     */
    fun notifyOfUpdateCompletion() {
        isInsertingOrRemovingPages = true
        notifyDataSetChanged()
        isInsertingOrRemovingPages = false
    }

    /**
     * Marks every item stale so the refresh recreates all page views. The old page gets a
     * disappear callback first, and whatever page is current afterwards gets an appear callback.
     */
    fun reloadData() {
        for (item in items) {
            item.index = POSITION_NONE
        }

        val previousIndex = currentPageIndex

        if (previousIndex >= 0) {
            postOnPageDidDisappear(previousIndex)
        }

        notifyDataSetChanged()
        // Re-read after the refresh, since setPrimaryItem may have changed the current page.
        val currentPageIndex = currentPageIndex
        if (currentPageIndex >= 0) {
            postOnPageDidAppear(currentPageIndex)
        }
    }

    /**
     * Marks the item at index as POSITION_NONE and pulls later items down: removing 1 from 0,1,2
     * leaves 0, none, 1.
     */
    fun removePage(index: Int, notifyChanged: Boolean = true) {
        for (item in items) {
            Log.debug("removePage before: $item")
            if (item.index == index) {
                item.index = POSITION_NONE
            } else if (item.index > index) {
                item.index -= 1
            }
            Log.debug("removePage after: $item")
        }

        if (!notifyChanged) {
            return
        }

        // Only removing the current page sends callbacks here, disappear for the old index and
        // then appear for the index current after the refresh.
        val currentIndex = currentPageIndex
        val removingCurrentPage = index == currentIndex

        isInsertingOrRemovingPages = true
        if (removingCurrentPage) {
            postOnPageDidDisappear(currentIndex)
        }
        notifyDataSetChanged()
        if (removingCurrentPage) {
            postOnPageDidAppear(currentPageIndex)
        }
        isInsertingOrRemovingPages = false
    }

    /**
     * Runs on each pager layout. currentPageIndex is always updated, but callbacks fire only when
     * the position changes outside a structural update.
     */
    override fun setPrimaryItem(container: ViewGroup, position: Int, ob: Any) {
        val previousIndex = currentPageIndex

        currentPageIndex = position

        Log.debug("setPrimaryItem: $position")

        if (!isInsertingOrRemovingPages && previousIndex != position) {
            if (previousIndex >= 0) {
                postOnPageDidDisappear(previousIndex)
            }
            postOnPageDidAppear(position)
        }
    }

    private fun postOnPageDidDisappear(position: Int) {
        delegate.onPageDidDisappear(position)
    }

    /**
     * Links a page view to its adapter position; the index is mutable so positions can shift
     * without recreating views.
     */
    class Item {
        var view: View? = null
        var index = 0

        override fun toString(): String {
            return "Item{" +
                    "view=" + view +
                    ", index=" + index +
                    '}'
        }
    }

    // DataSource.Listener

    override fun onDataChanged() {
        // Plain refresh: item indexes are left untouched, so existing views keep their positions.
        notifyDataSetChanged()
    }

    // ViewPager.OnPageChangeListener

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
        // Reports the scroll fraction between position and the page to its right; that right index
        // can lie past the last page.
        delegate.onPan(positionOffset, position, position + 1)
    }

    override fun onPageSelected(position: Int) {}
}
