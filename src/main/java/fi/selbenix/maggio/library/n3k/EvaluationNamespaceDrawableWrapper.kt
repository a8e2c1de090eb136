/*
 * Exposes a drawable's intrinsic width and height, both scaled by the scaler, and its unscaled
 * width-to-height ratio; for example, 200 by 100 gives a ratio of 2.0, and other names give null.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.drawable.Drawable

data class EvaluationNamespaceDrawableWrapper(val drawable: Drawable, val scaler: ValueScaler) : EvaluationNamespace {
    override fun get(name: String) = when (name) {
        "width" -> scaler.scalePixels(drawable.intrinsicWidth.toDouble())
        "height" -> scaler.scalePixels(drawable.intrinsicHeight.toDouble())
        "aspectRatio" -> drawable.intrinsicWidth.toDouble() / drawable.intrinsicHeight.toDouble()
        else -> null
    }
}
