package fi.selbenix.maggio.library.n3k

/**
 * @member height Height of this `PositionedItem`
 * @member articleFrame Frame of this `PositionedItem` relative to article top and leading edge
 * @member x Leading edge of this `PositionedItem`
 * @member y Top edge of this `PositionedItem`
 * @member maxX Trailing edge of this `PositionedItem`
 * @member maxY Bottom edge of this `PositionedItem`
 * @member midX `midX` of this `PositionedItem`
 * @member midY `midY` of this `PositionedItem`
 * @member minX Leading edge of this `PositionedItem`
 * @member minY Top edge of this `PositionedItem`
 * @member width Width of this `PositionedItem`
 * @member baseline Baseline of this `PositionedItem`, if applicable, otherwise the bottom edge
 * @member firstBaseline `baseline`
 * @member lastBaseline Last baseline of this `PositionedItem`, if applicable, otherwise the bottom edge
 */
public data class PositionedItem(
    val frame: LayoutRect,
    val parentInArticle: LayoutPoint,
    val displayItem: DisplayItem,
    val children: List<PositionedItem>
) : EvaluationNamespace {
    public val nodeId: String?
        get() = displayItem.nodeId

    /**
     * Only leaf content items can be squeezed; Styling containers and Spacers cannot.
     */
    public val isSqueezable: Boolean
        get() = when (displayItem) {
            is DisplayItem.Text, is DisplayItem.Image, is DisplayItem.Rectangle -> true
            is DisplayItem.Styling, DisplayItem.Spacer -> false
        }

    /**
     * Returns null for any unrecognised name.
     */
    public override fun get(name: String): Any? {
        return when (name) {
            "width" -> frame.width
            "height" -> frame.height
            "x", "minX" -> frame.x
            "minY" -> frame.y
            "maxX" -> frame.maxX
            "maxY" -> frame.maxY
            "midX" -> frame.midX
            "midY" -> frame.midY
            "firstBaseline", "baseline" -> {
                val item = displayItem as? DisplayItem.Text
                if (item != null) {
                    // Baseline is measured from the text's top padding, e.g. y 10, padding 4,
                    // baseline 12 gives 26.
                    frame.y + item.padding.top + item.textFirstBaseline
                } else {
                    // Items without text use the bottom edge as their baseline.
                    frame.maxY
                }
            }
            "lastBaseline" -> {
                val item = displayItem as? DisplayItem.Text
                if (item != null) {
                    frame.y + item.padding.top + item.textLastBaseline
                } else {
                    frame.maxY
                }
            }
            "y" -> frame.y
            "articleFrame" -> {
                // Offsets the frame by the parent's position in the article, e.g. x 5 under parent
                // x 20 gives 25.
                val rect = LayoutRect(
                    frame.x + parentInArticle.x,
                    frame.y + parentInArticle.y,
                    frame.width,
                    frame.height,
                )

                // Baselines here are relative to the item's own top, not the article.
                ArticleRelativePositionedItem(
                    rect,
                    (displayItem as? DisplayItem.Text)?.let { it.textFirstBaseline + it.padding.top },
                    (displayItem as? DisplayItem.Text)?.let { it.textLastBaseline + it.padding.top },
                )
            }
            else -> null
        }
    }
}
