/*
 * Gradient description with start and end points, a gradient type, per-stop colour variants and
 * stop locations.
 */
package fi.selbenix.maggio.library.n3k

data class DisplayGradient(
        val startPoint: LayoutPoint,
        val endPoint: LayoutPoint,
        val type: DisplayGradientType,
        val colors: List<DisplayColorVariants>,
        val locations: List<Double>
)
