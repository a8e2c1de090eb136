/*
 * An axis-aligned rectangle in layout units that is also a LayoutPoint through its x and y, so a
 * zero-size rectangle serves as a point. The geometry helpers return new rectangles, but the var
 * fields can still be changed in place. Pixel conversions go through dpToPixels and truncate to
 * Int.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Rect
import fi.selbenix.common.RAssert
import kotlin.math.max
import kotlin.math.min

data class LayoutRect(
    override var x: Double,
    override var y: Double,
    var width: Double,
    var height: Double
) : LayoutPoint {

    init {
        // Each of the four values is checked against NaN at construction, including copies made by
        // the helpers below.
        RAssert.assert(!x.isNaN())
        RAssert.assert(!y.isNaN())
        RAssert.assert(!width.isNaN())
        RAssert.assert(!height.isNaN())
    }

    val sizeInPixels: LayoutSize
        get() = LayoutSize(width.dpToPixels(), height.dpToPixels())
    val origin: LayoutPoint
        get() = this
    val midX: Double
        get() = (width / 2) + x
    val midY: Double
        get() = (height / 2) + y
    val maxX: Double
        get() = x + width
    val maxY: Double
        get() = y + height

    val size: LayoutSize
        get() = LayoutSize(width, height)

    override fun moving(dx: Double, dy: Double) = LayoutRect(x + dx, y + dy, width, height)

    /**
     * Edges are inclusive, so a point lying exactly on maxX or maxY counts as inside.
     */
    operator fun contains(point: LayoutPoint): Boolean {
        return (point.x >= x) && (point.y >= y) && (point.x <= (x + width)) && (point.y <= (y + height))
    }

    /**
     * Example: (0,0,100,50) with 10 left and right and 5 top and bottom gives (10,5,80,40). The
     * result is not clamped, so insets larger than the size give a negative width or height.
     */
    fun inset(insets: EdgeInsets): LayoutRect {
        return copy(
            x = insets.left + x,
            y = insets.top + y,
            width = width - insets.left - insets.right,
            height = height - insets.top - insets.bottom
        )
    }

    fun toAndroidRectInPixels(): Rect {
        return Rect(
            x.dpToPixels().toInt(),
            y.dpToPixels().toInt(),
            (x + width).dpToPixels().toInt(),
            (y + height).dpToPixels().toInt()
        )
    }

    /**
     * Writes into a Rect the caller supplies instead of allocating a new one.
     */
    fun toAndroidRectInPixels(rect: Rect) {
        rect.set(
            x.dpToPixels().toInt(),
            y.dpToPixels().toInt(),
            (x + width).dpToPixels().toInt(),
            (y + height).dpToPixels().toInt()
        )
    }

    override fun toString(): String {
        return "($x, $y - $width, $height)"
    }

    companion object {
        val zero by lazy { LayoutRect(0.0, 0.0, 0.0, 0.0) }
        fun make(x: Double, y: Double, size: Size) = LayoutRect(x, y, size.width, size.height)
        fun point(x: Double, y: Double): LayoutPoint = LayoutRect(x, y, 0.0, 0.0)
    }

    /**
     * Returns the smallest rectangle covering both, so (0,0,10,10) with (5,5,10,10) gives
     * (0,0,15,15).
     */
    fun union(other: LayoutRect): LayoutRect {
        val newX = min(x, other.x)
        val newY = min(y, other.y)
        val maxX = max(this.maxX, other.maxX)
        val maxY = max(this.maxY, other.maxY)
        return LayoutRect(
            x = newX,
            y = newY,
            width = maxX - newX,
            height = maxY - newY
        )
    }

    fun withHeight(h: Double): LayoutRect {
        return copy(height = h)
    }

    fun withWidth(w: Double): LayoutRect {
        return copy(width = w)
    }
}
