package fi.selbenix.maggio.library.n3k

/** A point whose coordinates can be moved in place while items are placed one after another. */
data class MutableLayoutPoint(override var x: Double, override var y: Double) : LayoutPoint {
    /**
     * Returns a new point and leaves this one unchanged.
     */
    override fun moving(dx: Double, dy: Double): LayoutPoint = MutableLayoutPoint(x + dx, y + dy)
}
