/*
 * Holds a top bar's settings: colour groups for the back button and background, a logo asset name,
 * and button configs for search, settings, notifications, sharing and bookmarking, with downloads
 * and audio player optional. The companion supplies a ready-made fallback instance.
 */
package fi.selbenix.maggio.library.ui.config

import android.graphics.Color
import fi.selbenix.common.appconfig.ColorGroup

/**
 * Only the downloads and audio player configs are nullable, so code reading them must handle their
 * absence; as a data class, copy() can change single fields of defaultConfig.
 */
data class TopBarConfig(
    val backButtonColor: ColorGroup,
    val backgroundColor: ColorGroup,
    val logoAsset: String,
    val searchConfig: SearchConfig,
    val settingsConfig: ButtonConfig,
    val notificationsConfig: ButtonConfig,
    val shareArticleConfig: ButtonConfig,
    val bookmarkConfig: ToggleButtonConfig,
    val downloadsConfig: ButtonConfig?,
    val audioPlayerConfig: ButtonConfig?,
) {
    companion object {
        /**
         * Every colour group here uses the same Color.WHITE and Color.BLACK pair, and both
         * nullable configs are left null.
         */
        val defaultConfig = TopBarConfig(
            backButtonColor = ColorGroup(Color.WHITE, Color.BLACK),
            backgroundColor = ColorGroup(Color.WHITE, Color.BLACK),
            logoAsset = "Logo",
            searchConfig = SearchConfig(
                "Search",
                "",
                ColorGroup(Color.WHITE, Color.BLACK),
            ),
            settingsConfig = ButtonConfig(
                "Settings",
                ColorGroup(Color.WHITE, Color.BLACK),
            ),
            notificationsConfig = ButtonConfig(
                "Notifications",
                ColorGroup(Color.WHITE, Color.BLACK),
            ),
            shareArticleConfig = ButtonConfig(
                "Share",
                ColorGroup(Color.WHITE, Color.BLACK),
            ),
            bookmarkConfig = ToggleButtonConfig(
                ButtonConfig(
                    "bookmark_full",
                    ColorGroup(Color.WHITE, Color.BLACK),
                ),
                ButtonConfig(
                    "bookmark_empty",
                    ColorGroup(Color.WHITE, Color.BLACK),
                ),
            ),
            downloadsConfig = null,
            audioPlayerConfig = null,
        )
    }
}
