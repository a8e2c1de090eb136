/*
 * Builds a horizontal tab strip for a ViewPager from three rows: left-group and right-group tabs
 * stay fixed at the ends, and centre-group tabs sit in a scrolling row between them. Theme, title
 * provider and pager may be set in any order. Each setter rebuilds every cell from the provider,
 * and nothing is built until a provider exists. A page listener keeps the selection styling in
 * step with swipes. tabCells is indexed by pager position, so updateSelection restyles by position
 * no matter which row a cell landed in.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener

/**
 * Tab strip for a view pager: tabs of the left and right groups are pinned to the ends, centre tabs
 * scroll between them. The selected tab gets the selection background and an indicator line under
 * it; tapping it again asks its page to scroll to the top.
 */
class SlidingTabLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs), TabNavigator {
    /**
     * These are the three rows. Only centerStrip sits inside centerScrollView, so only centre tabs
     * scroll.
     */
    private val leftStrip = LinearLayout(context)
    private val centerStrip = LinearLayout(context)
    private val rightStrip = LinearLayout(context)
    private val centerScrollView = HorizontalScrollView(context)

    private var theme: TabNavigatorTheme? = null
    private var tabTitleProvider: TabTitleProvider? = null
    private var viewPager: ViewPager? = null
    private var tapToScrollToTopListener: TapToScrollToTopListener? = null
    /**
     * Holds one entry per provider position, in position order, across all three rows.
     * populateTabs clears and refills it.
     */
    private val tabCells = mutableListOf<TabCell>()

    private class TabCell(val cell: LinearLayout, val titleView: View, val indicator: View)

    /**
     * Held as a field so the same instance can be removed from the old pager when setViewPager
     * switches pagers.
     */
    private val pageListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            updateSelection(position)
        }
    }

    init {
        orientation = HORIZONTAL
        centerScrollView.isHorizontalScrollBarEnabled = false
        centerScrollView.addView(centerStrip)
        addView(leftStrip, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Zero width with weight 1 gives the scroller the width left over after the two end rows,
        // which take their content width.
        addView(centerScrollView, LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        addView(rightStrip, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    override fun setTheme(theme: TabNavigatorTheme) {
        this.theme = theme
        setBackgroundColor(theme.backgroundColor)
        populateTabs()
    }

    override fun setTabTitleProvider(tabTitleProvider: TabTitleProvider) {
        this.tabTitleProvider = tabTitleProvider
        populateTabs()
    }

    /**
     * Called again whenever the pager's pages change; the tabs are rebuilt for the new pages.
     */
    override fun setViewPager(viewPager: ViewPager) {
        // Compares by reference, so calling again with the same pager only rebuilds the tabs and
        // does not register pageListener twice.
        if (viewPager !== this.viewPager) {
            this.viewPager?.removeOnPageChangeListener(pageListener)
            viewPager.addOnPageChangeListener(pageListener)
            this.viewPager = viewPager
        }
        populateTabs()
    }

    override fun setOnPageChangeListener(onPageChangeListener: ViewPager.OnPageChangeListener) {
        // Goes straight to the current pager, so it has no effect if called before setViewPager.
        // The listener stays on that pager if another pager is set later.
        viewPager?.addOnPageChangeListener(onPageChangeListener)
    }

    override fun setTapToScrollToTopListener(listener: TapToScrollToTopListener) {
        tapToScrollToTopListener = listener
    }

    private fun populateTabs() {
        leftStrip.removeAllViews()
        centerStrip.removeAllViews()
        rightStrip.removeAllViews()
        tabCells.clear()
        // Without a provider the strip is left empty. Theme may still be null, so every themed
        // value below falls back to 0.
        val provider = tabTitleProvider ?: return
        val theme = theme

        for (position in 0 until provider.getCount()) {
            val titleView = provider.getTitleView(position)
            (titleView.parent as? ViewGroup)?.removeView(titleView)
            if (titleView is TextView) {
                titleView.text = provider.getTitle(position)
                titleView.gravity = Gravity.CENTER
            }
            val horizontalPadding = dp(12)
            titleView.setPadding(
                horizontalPadding,
                dp(theme?.tabBarViewTopPadding ?: 0),
                horizontalPadding,
                dp(theme?.tabBarViewBottomPadding ?: 0),
            )
            val indicator = View(context)
            indicator.setBackgroundColor(theme?.selectedIndicatorColor ?: 0)
            val cell = LinearLayout(context)
            cell.orientation = VERTICAL
            // Height 0 with weight 1 lets the title fill the cell above the indicator. The
            // indicator's height is the theme thickness truncated to pixels, so 3f gives a 3-pixel
            // line and 2.7f gives 2.
            cell.addView(titleView, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1f))
            cell.addView(indicator, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (theme?.selectedIndicatorThickness ?: 0f).toInt()))
            // position is captured separately in each iteration, so each cell reports its own
            // pager index.
            cell.setOnClickListener { onTabClicked(position) }
            tabCells.add(TabCell(cell, titleView, indicator))

            val strip = when (provider.getTabGroup(position)) {
                TabGroup.TAB_GROUP_LEFT -> leftStrip
                TabGroup.TAB_GROUP_CENTER -> centerStrip
                TabGroup.TAB_GROUP_RIGHT -> rightStrip
            }
            strip.addView(cell, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        // Restyles for the pager's current page, or for page 0 when no pager is set yet.
        updateSelection(viewPager?.currentItem ?: 0)
    }

    private fun onTabClicked(position: Int) {
        val viewPager = viewPager ?: return
        // Tapping the already-selected tab means scroll to top rather than change page, and the
        // pager is left untouched.
        if (viewPager.currentItem == position) {
            tapToScrollToTopListener?.onTapToScrollToTop()
        } else {
            viewPager.setCurrentItem(position, true)
        }
    }

    private fun updateSelection(selectedPosition: Int) {
        val theme = theme
        tabCells.forEachIndexed { position, tab ->
            val selected = position == selectedPosition
            tab.indicator.visibility = if (selected) View.VISIBLE else View.INVISIBLE
            tab.cell.setBackgroundColor(if (selected) theme?.selectionViewBackgroundColor ?: 0 else 0)
            val style = if (selected) theme?.selectedItemTitleStyle else theme?.unselectedItemTitleStyle
            val titleView = tab.titleView
            if (style != null && titleView is TextView) {
                titleView.typeface = style.typeface
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.textSizeSP)
                titleView.setTextColor(style.color(context))
                titleView.isAllCaps = style.uppercase
            }
        }
        // A position with no cell, such as a pager page without a tab, only restyles and leaves
        // every tab unselected.
        val selectedCell = tabCells.getOrNull(selectedPosition)?.cell ?: return
        if (selectedCell.parent === centerStrip) {
            // Deferred with post so left and width are read after the newly rebuilt cells can be
            // laid out. The scroll centres the cell: a 200-pixel cell at left 600 in a 1000-pixel
            // scroller scrolls to 600 - (1000 - 200) / 2 = 200.
            centerScrollView.post {
                centerScrollView.smoothScrollTo(selectedCell.left - (centerScrollView.width - selectedCell.width) / 2, 0)
            }
        }
    }

    /**
     * Converts a dp count to whole pixels, truncating. It is used for padding only, while the
     * indicator thickness is taken as pixels.
     */
    private fun dp(value: Int): Int = Helpers.convertDpToPixels(context, value).toInt()
}
