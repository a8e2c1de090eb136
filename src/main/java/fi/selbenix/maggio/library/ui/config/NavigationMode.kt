package fi.selbenix.maggio.library.ui.config

/**
 * How a tab group's swiper shows its tabs: a tab strip, a menu drawer, a top bar with buttons over
 * the tab strip, or chosen by screen size and logo (AUTO). Parsed from the app config's
 * navigation_mode by name.
 */
enum class NavigationMode {
    /**
     * Parsed by name, so renaming a constant stops configs using the old name from matching.
     */
    TABBED,
    MENU,
    WITH_BUTTONS,
    AUTO,
}
