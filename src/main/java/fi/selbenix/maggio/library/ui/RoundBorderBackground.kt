package fi.selbenix.maggio.library.ui

import android.graphics.drawable.GradientDrawable

/**
 * A rounded rectangle filled with backgroundColor and outlined with a strokeWidth pixel line of
 * strokeColor (no outline when strokeWidth is 0).
 */
fun createRoundBorderBackground(
    cornerRadius: Float,
    backgroundColor: Int,
    strokeWidth: Float,
    strokeColor: Int,
): GradientDrawable = GradientDrawable().apply {
    this.cornerRadius = cornerRadius
    setColor(backgroundColor)
    // setStroke takes whole pixels, so the width is truncated: 1.9f draws 1 px and 0.5f draws no
    // outline.
    setStroke(strokeWidth.toInt(), strokeColor)
}
