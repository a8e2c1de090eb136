/*
 * Optional colour groups for the miniplayer's background, tint, progress and progress bar.
 */
package fi.selbenix.maggio.library.io.model

import fi.selbenix.common.appconfig.ColorGroup

data class MiniplayerConfig(
    val backgroundColor: ColorGroup?,
    val tintColor: ColorGroup?,
    val progressColor: ColorGroup?,
    val progressBarColor: ColorGroup?,
)
