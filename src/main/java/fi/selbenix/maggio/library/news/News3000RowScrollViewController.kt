/*
 * Shows one row of news items as a horizontally scrolling strip. The host puts `scrollView` into
 * its layout, calls `setRowData` with the item frames and row index to size the content, then
 * calls `reloadItems` to fill it. `reloadItems` asks the delegate's `viewAt` for a view for each
 * index and places it at its frame inside `contentView`. Shown views are tracked by index in
 * `views` and returned through `releaseView` when `reloadItems` or `prepareForReuse` clears them.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Rect
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import fi.selbenix.maggio.library.n3k.LayoutRect
import fi.selbenix.maggio.library.n3k.LayoutSize
import fi.selbenix.maggio.library.n3k.dpToPixels
import fi.selbenix.maggio.library.n3k.LayoutExtensionsKt
import fi.selbenix.maggio.library.n3k.ViewExtensionsKt
import java.lang.ref.WeakReference

class News3000RowScrollViewController(context: Context) {
    val scrollView: HorizontalScrollView = HorizontalScrollView(context)
    private val contentView: FrameLayout = FrameLayout(context)
    /**
     * Maps an item index to the view currently shown for it; an index is present only while its
     * view is attached to contentView.
     */
    private val views: MutableMap<Int, NewsItemView> = mutableMapOf()
    /**
     * Held weakly, so this controller does not keep the delegate alive; once it is collected, no
     * views are created or released to it.
     */
    var delegate: WeakReference<News3000RowScrollViewControllerDelegate>? = null

    /**
     * Starts at 0, so a first `setRowData` call with row 0 does not scroll back to the start.
     */
    var rowIndex = 0
        private set

    private var row: List<LayoutRect> = listOf()

    interface News3000RowScrollViewControllerDelegate {
        fun viewAt(index: Int, controller: News3000RowScrollViewController): NewsItemView?
        fun releaseView(view: NewsItemView, controller: News3000RowScrollViewController)
        fun itemFrames(controller: News3000RowScrollViewController): List<LayoutRect>
        fun scrollableBackground(controller: News3000RowScrollViewController): Int?
    }

    init {
        contentView.isScrollContainer = true
        contentView.clipChildren = false
        contentView.clipToPadding = false
        // Must run before reading `layoutParams` below, because `addView` is what gives
        // `contentView` its default params; before that the property is null.
        scrollView.addView(contentView)
        scrollView.isHorizontalScrollBarEnabled = false

        val params = contentView.layoutParams
        params.height = ViewGroup.LayoutParams.MATCH_PARENT
        params.width = 0
        contentView.layoutParams = params
    }

    /**
     * Does nothing if the index is already shown, the delegate is gone, or the delegate returns no
     * view; the index must lie within `row`.
     */
    private fun displayItem(index: Int) {
        if (views[index] != null) {
            return
        }

        val delegate = delegate?.get() ?: run {
            return
        }

        val view = delegate.viewAt(index, this) ?: run {
            return
        }

        LayoutExtensionsKt.setFrame(view, row[index])
        views[index] = view
        contentView.addView(view)
    }

    private fun removeAllViews() {
        // The values are copied first because `views.values` is a live view of the map and would
        // be empty after `clear`.
        val toRemove = views.values.toMutableList()
        views.clear()
        removeViews(toRemove)
    }

    /**
     * Each view is reset and detached; it is handed back to the delegate only if the delegate
     * still exists.
     */
    private fun removeViews(views: Collection<NewsItemView>) {
        for (view in views) {
            view.prepareForReuse()
            ViewExtensionsKt.removeFromParent(view)
            delegate?.get()?.releaseView(view, this)
        }
    }

    private fun setContentSize(size: LayoutSize) {
        // The cast holds because `contentView`'s params come from its parent, the scroll view,
        // which is a FrameLayout.
        val params = contentView.layoutParams as FrameLayout.LayoutParams
        params.height = ViewGroup.LayoutParams.MATCH_PARENT
        params.width = size.width.dpToPixels().toInt()
        contentView.layoutParams = params
    }

    /**
     * Returns every index of `row`, in order.
     */
    val visibleIndexes: List<Int>
        get() {
            val visibleFrame = Rect()
            scrollView.getHitRect(visibleFrame)

            val visible = mutableListOf<Int>()
            for (i in row.indices) {
                val frame = row[i]
                visible.add(i)
            }
            return visible
        }

    fun reloadItems() {
        // Clearing first matters: `displayItem` skips indexes that are already shown, so old views
        // would otherwise stay in place.
        removeAllViews()
        // Without a delegate or a colour, 0 is used, which is a fully transparent colour int.
        contentView.setBackgroundColor(delegate?.get()?.scrollableBackground(this) ?: 0)
        for (index in visibleIndexes) {
            displayItem(index)
        }
    }

    fun setRowData(rects: List<LayoutRect>, rowIndex: Int) {
        row = News3000ListControllerKt.normalizeYOrigin(rects)
        // The scroll offset is kept when the same row index is set again and is reset only when
        // the row index changes.
        val shouldResetScrollPosition = rowIndex != this.rowIndex
        this.rowIndex = rowIndex

        var union = LayoutRect.zero
        for (frame in row) {
            union = union.union(frame)
        }

        val size = union.size
        // Adds trailing width equal to the first item's x offset; for example, a first frame at x
        // 16 adds 16 dp. An empty row adds 0.
        size.width += row.firstOrNull()?.x ?: 0.0
        setContentSize(size)

        if (shouldResetScrollPosition) {
            scrollView.scrollTo(0, 0)
        }
    }

    /**
     * Only the item views are released; the row frames and `rowIndex` are kept.
     */
    fun prepareForReuse() {
        removeAllViews()
    }

    /**
     * Does nothing if the scroll view has no parent or the parent is not a ViewGroup.
     */
    fun removeFromParent() {
        (scrollView.parent as? ViewGroup)?.removeView(scrollView)
    }
}
