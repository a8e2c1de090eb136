package fi.selbenix.maggio.library.ui.view;

/**
 * Told when the user taps the title of the tab already shown.
 */
public interface TapToScrollToTopListener {
    /**
     * No page change happens; the listener does the scrolling.
     */
    void onTapToScrollToTop();
}
