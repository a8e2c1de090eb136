package fi.selbenix.maggio.library.model

/**
 * Configuration for the special tabs (bookmarks, downloads, settings).
 */
class SpecialTabsConfiguration(
    val bookmarks: SpecialTabConfig,
    val downloads: SpecialTabConfig,
    val settings: SpecialTabConfig
) {
    /**
     * Underscore-wrapped keys for the three special tabs.
     */
    companion object {
        const val BOOKMARKS = "_bookmarks_"
        const val DOWNLOADS = "_downloads_"
        const val SETTINGS = "_settings_"
    }
}
