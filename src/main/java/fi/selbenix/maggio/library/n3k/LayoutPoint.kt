/*
 * Points are built as zero-size LayoutRects, so both `zero` and the gradient-point conversion
 * return rectangles typed as LayoutPoint.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.GradientPoint

interface LayoutPoint {

    val x: Double
    val y: Double

    fun moving(dx: Double, dy: Double): LayoutPoint

    fun toMutablePoint() = MutableLayoutPoint(x, y)

    companion object {
        val zero: LayoutPoint by lazy { LayoutRect.point(0.0, 0.0) }
        fun fromGradientPoint(gp: GradientPoint): LayoutPoint = LayoutRect.point(gp.x, gp.y)
    }
}
