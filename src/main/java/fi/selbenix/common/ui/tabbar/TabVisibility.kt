package fi.selbenix.common.ui.tabbar

/**
 * Implemented by tab fragments that want to know when their tab is shown or hidden.
 */
interface TabVisibility {
    /**
     * TabBarController calls this with true on selection and with false when leaving the tab.
     */
    fun onTabVisibilityChanged(isVisible: Boolean)
}
