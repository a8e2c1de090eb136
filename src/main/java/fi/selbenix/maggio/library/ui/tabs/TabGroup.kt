package fi.selbenix.maggio.library.ui.tabs

/**
 * Where a tab sits in the tab strip: pinned to the left or right end, or among the scrolling tabs
 * in the centre.
 */
enum class TabGroup {
    TAB_GROUP_LEFT,
    TAB_GROUP_CENTER,
    TAB_GROUP_RIGHT,
}
