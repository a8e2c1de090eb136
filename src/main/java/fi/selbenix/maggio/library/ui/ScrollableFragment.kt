package fi.selbenix.maggio.library.ui

/**
 * A tab page that can be scrolled back to its top, e.g. when its tab title or the app logo is tapped.
 */
interface ScrollableFragment {
    /**
     * Scrolls the page's content back to its top position.
     */
    fun resetScroll()
}
