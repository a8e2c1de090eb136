/*
 * Holds four side insets, sums opposite sides into height and width, and builds symmetric
 * instances through the factories; rounded maps every side through a caller's function.
 */
package fi.selbenix.maggio.library.n3k

data class EdgeInsets(val top: Double, val left: Double, val bottom: Double, val right: Double) {

    val height: Double
        get() = top + bottom
    val width: Double
        get() = left + right

    companion object {
        val zero: EdgeInsets by lazy { uniform(0.0) }

        fun uniform(value: Double) = directional(value, value)

        /**
         * directional(4.0, 2.0) gives left and right 4.0, top and bottom 2.0, so width 8.0 and
         * height 4.0.
         */
        fun directional(horizontal: Double, vertical: Double) = EdgeInsets(
            top = vertical,
            left = horizontal,
            bottom = vertical,
            right = horizontal,
        )
    }

    /**
     * Each Number that f returns is widened back to Double.
     */
    fun rounded(f: (Double) -> Number): EdgeInsets = copy(
        top = f(top).toDouble(),
        left = f(left).toDouble(),
        bottom = f(bottom).toDouble(),
        right = f(right).toDouble(),
    )
}
