/*
 * String identifiers for top bar buttons, with search and settings as the default set.
 */
package fi.selbenix.maggio.library.ui

class TopBarButtonIds {
    companion object {
        const val SETTINGS = "Settings"
        const val BOOKMARK = "Bookmark"
        const val SHARE = "Share"
        const val DOWNLOADS = "Downloads"
        const val SEARCH = "Search"
        const val NOTIFICATIONS = "Notifications"

        val DEFAULT_BUTTONS = listOf(SEARCH, SETTINGS)

        /**
         * Only the bookmark button counts as a toggle.
         */
        fun isToggleButton(buttonId: String): Boolean {
            return buttonId == BOOKMARK
        }
    }
}
