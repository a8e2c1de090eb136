package fi.selbenix.maggio.library.n3k

import android.content.res.Resources

/** Layout points (dp) to screen pixels at the device's display density. */
fun Double.dpToPixels(): Double = this * Resources.getSystem().displayMetrics.density

/**
 * Uses the system display density, not a context's, so a per-window density override is not
 * applied. At density 2.0, 10 dp is 20 px.
 */
fun Float.dpToPixels(): Float = this * Resources.getSystem().displayMetrics.density

/** Screen pixels to layout points (dp). */
fun Int.pxToPoints(): Double = this / Resources.getSystem().displayMetrics.density.toDouble()
