package fi.selbenix.maggio.library.ui

/**
 * The swipers currently on screen, by tab group id, so navigation can reach the one holding a tab.
 */
object AutomaticNavigationController {
    /**
     * A plain map; an entry stays until removed, keeping its swiper reachable.
     */
    val swiperScrollers: MutableMap<String, SwiperScroller> = mutableMapOf()
}
