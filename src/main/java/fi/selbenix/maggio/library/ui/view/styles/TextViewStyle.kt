/*
 * Holds the font, size, line-height mode, theme colour and case settings for a text view. The
 * typeface is created lazily from its factory, while the theme colour and the font leading are
 * worked out on demand from a Context.
 */
package fi.selbenix.maggio.library.ui.view.styles

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface

import fi.selbenix.common.Helpers
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.model.LineHeightMode

/**
 * Class to define styles for text view.
 *
 */
class TextViewStyle(
    val typefaceFactory: () -> Typeface,
    val textSizeSP: Float,
    val lineHeightMode: LineHeightMode,
    val color: ColorGroup,
    val uppercase: Boolean
) {
    /**
     * The factory runs once, on first access, and the same Typeface is reused afterwards.
     */
    val typeface: Typeface by lazy(typefaceFactory)

    fun color(context: Context) = color.colorForCurrentTheme(context)

    /**
     * Builds a Paint with this typeface and the size converted by Helpers.convertDpToPixels, then
     * reads the font's leading; a null context yields 0f.
     */
    fun leading(context: Context?) =
        context?.let {
            val paint = Paint().apply {
                typeface = this@TextViewStyle.typeface
                textSize = Helpers.convertDpToPixels(it, textSizeSP)
            }
            // minimum recommended spacing between lines
            paint.fontMetrics.leading
        } ?: 0f
}
