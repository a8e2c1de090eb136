package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Pull-to-refresh around a scroll view that is not its direct child: the pull starts only when that
 * scroll view is at its top.
 */
class SwipeRefreshLayoutScrollViewWrapper @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : SwipeRefreshLayout(context, attrs) {
    private var scrollView: View? = null

    fun setScrollView(scrollView: View?) {
        this.scrollView = scrollView
    }

    /**
     * Returning true blocks the pull; without a scroll view set, the default check on the direct
     * child applies.
     */
    override fun canChildScrollUp(): Boolean {
        val scrollView = scrollView ?: return super.canChildScrollUp()
        // -1 asks whether the view can still scroll towards its top.
        return scrollView.canScrollVertically(-1)
    }
}
