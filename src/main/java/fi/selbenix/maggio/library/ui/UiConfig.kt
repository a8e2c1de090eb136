package fi.selbenix.maggio.library.ui

import android.graphics.Typeface
import android.graphics.drawable.Drawable

/**
 * Overrides for UI elements in the library.
 *
 * @param titleFont Font to use on item titles
 * @param titleColor Color to use on item titles
 * @param descriptionColor Color to use on item descriptions
 * @param cardBackground Background drawable to use on item cards
 * @param toggleFont Font to use on the selected toggle
 * @param toggleSelectionColor Color to tint the selection of the selected toggle
 */
data class UiConfig(
    val titleFont: Font?,
    val titleColor: Int?,
    val descriptionColor: Int?,
    val cardBackground: Drawable?,
    val toggleFont: Font?,
    val toggleSelectionColor: Int?,
) {
    /**
     * Font to be used in UI elements in the library
     * @param typeface Actual font to be used
     * @param size Size of the font to be used
     */
    data class Font(
        val typeface: Typeface,
        val size: Float,
    )
}
