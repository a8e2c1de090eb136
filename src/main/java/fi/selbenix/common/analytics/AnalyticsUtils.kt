package fi.selbenix.common.analytics

import android.graphics.Point
import android.view.Display
import fi.selbenix.common.Orientation

object AnalyticsUtils {
    /**
     * LANDSCAPE when the display is wider than high, else PORTRAIT; INVALID without a display.
     */
    @JvmStatic
    fun getOrientationFromResolution(display: Display?): Orientation {
        display ?: return Orientation.INVALID
        val size = Point()
        @Suppress("DEPRECATION")
        display.getRealSize(size)
        // A square display counts as PORTRAIT.
        return if (size.x > size.y) Orientation.LANDSCAPE else Orientation.PORTRAIT
    }

    /**
     * The value of the events' Orientation attribute.
     */
    @JvmStatic
    fun getAnalyticsOrientation(orientation: Orientation): String = when (orientation) {
        Orientation.PORTRAIT -> "portrait"
        Orientation.LANDSCAPE -> "landscape"
        Orientation.INVALID -> "unknown"
    }
}
