package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.news.NewsArticle

/** Told when the reader moves between article pages, so page views can be reported. */
interface PageViewEventListener {
    /**
     * Carries the page meter state at the moment of navigation, along with its source and gesture.
     */
    fun onNavigatedToPage(
        article: NewsArticle,
        navigationSource: PageViewEventNavigationSource,
        gesture: Gesture,
        section: String,
        paymeterRemainingCount: Int,
        paymeterConsumedCount: Int,
        freeArticlesForPeriod: Int,
        paymeterConsumed: Boolean,
    )

    fun onNavigatedToPageWithOverlay(article: NewsArticle)

    fun onClose()

    /** How the reader got to the page; reported in lowercase. */
    enum class PageViewEventNavigationSource {
        // Names are reported lowercased, so renaming a constant changes the reported value.
        ARTICLE,
        SECTION_FRONT,
        SECTION_MENU,
        PUSH_NOTIFICATION,
        UNIVERSAL_LINK,
    }
}
