package fi.selbenix.maggio.library.news

/** What came of a tap or a link: nothing, something shown, a move within the view, or an action done in place. */
enum class SelectionItemAction {
    /**
     * The list controller treats every value but NOT_HANDLED as a consumed tap.
     */
    NOT_HANDLED,
    PRESENTED,
    NAVIGATION_HANDLED,
    INTERACTION_HANDLED,
}
