package fi.selbenix.maggio.library.n3k

/**
 * Indexes every display item that has an id, recursing into Styling children; a later item with
 * the same id replaces an earlier one.
 */
internal fun addDisplayItems(item: DisplayItem, map: MutableMap<String, Any>) {
    when (item) {
        is DisplayItem.Image -> item.id?.let { id -> map[id] = item }
        is DisplayItem.Rectangle -> item.id?.let { id -> map[id] = item }
        is DisplayItem.Styling -> {
            item.id?.let { id -> map[id] = item }
            item.children.forEach { c -> addDisplayItems(c, map) }
        }
        is DisplayItem.Text -> item.id?.let { id -> map[id] = item }
        is DisplayItem.Spacer -> {}
    }
}

/**
 * Does nothing when "self" is missing or is not a MutableMapNamespace.
 */
internal fun <NS : EvaluationNamespaceWritable> NS.modifySelf(fn: (MutableMap<String, Any>) -> Unit) {
    fn(((this.get("self") as? MutableMapNamespace) ?: return).values)
}

/**
 * Depth-first search returning the first squeezable item with this node id; a matching
 * non-squeezable item is skipped but its children are still searched.
 */
internal fun squeezableItem(id: String, itemList: List<PositionedItem>): PositionedItem? {
    for (item in itemList) {
        if (item.isSqueezable && item.nodeId == id) {
            return item
        } else {
            val candidate = squeezableItem(id, item.children)
            if (candidate != null) {
                return candidate
            }
        }
    }
    return null
}

/**
 * Writes size, default origin and article translation into the "self" namespace, if present.
 */
internal fun <NS : EvaluationNamespaceWritable> NS.addToSelf(
    size: Size,
    origin: LayoutPoint,
    parentInArticle: LayoutPoint,
) {
    modifySelf { selfns ->
        selfns["height"] = size.height
        selfns["width"] = size.width
        selfns["defaultX"] = origin.x
        selfns["defaultY"] = origin.y
        selfns["translateX"] = parentInArticle.makeTranslateX()
        selfns["translateY"] = parentInArticle.makeTranslateY()
    }
}
