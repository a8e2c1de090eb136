package fi.selbenix.maggio.library.ui.tabs

import androidx.viewpager.widget.ViewPager

import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener

/**
 * A view that lets the user move between the pages of a view pager.
 */
interface TabNavigator {
    fun setTheme(theme: TabNavigatorTheme)

    fun setTabTitleProvider(tabTitleProvider: TabTitleProvider)

    fun setViewPager(viewPager: ViewPager)

    fun setOnPageChangeListener(onPageChangeListener: ViewPager.OnPageChangeListener)

    fun setTapToScrollToTopListener(listener: TapToScrollToTopListener)
}
