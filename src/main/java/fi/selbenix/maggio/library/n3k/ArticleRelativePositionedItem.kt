/*
 * Exposes a laid-out item's frame and baselines by name, turning baselines stored relative to the
 * frame's top into absolute y values.
 */
package fi.selbenix.maggio.library.n3k

public data class ArticleRelativePositionedItem(
    val frame: LayoutRect,
    val firstBaseline: Double?,
    val lastBaseline: Double?
) : EvaluationNamespace {
    override fun get(name: String): Any? {
        // minX and minY repeat x and y; a frame at y 100 with firstBaseline 12 gives a baseline of
        // 112.
        return when (name) {
            "x" -> frame.x
            "y" -> frame.y
            "minX" -> frame.x
            "maxX" -> frame.maxX
            "minY" -> frame.y
            "maxY" -> frame.maxY
            "midX" -> frame.midX
            "midY" -> frame.midY
            "height" -> frame.height
            "width" -> frame.width

            "baseline", "firstBaseline" -> if (firstBaseline != null) frame.y + firstBaseline else frame.maxY

            // If there is no baseline, `maxY` is used.
            "lastBaseline" -> if (lastBaseline != null) frame.y + lastBaseline else frame.maxY

            else -> null
        }
    }
}
