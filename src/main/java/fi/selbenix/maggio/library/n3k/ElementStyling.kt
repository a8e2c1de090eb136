/*
 * Builds the styling for a single iteration of a foreach loop. The styling is a transparent
 * vertical container with no padding and no position. The constructor fixes everything except the
 * namespace, which is passed in on each call. On each call the code asks the SizeCalculator for
 * display items for every content layout of the node and places them all, in order, as the
 * container's children.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ForEachNode
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle

/**
 * The item styling function for elements within a foreach loop
 */
internal class ElementStyling(
    private val node: ForEachNode,
    private val columnSpan: Int,
    private val itemListLayoutStyle: NewsListCellLayoutStyle?,
    private val calculator: SizeCalculator,
    private val itemInfo: ItemInfo,
    private val availableWidth: Double,
    private val layoutModifiers: StylingLayoutModifiers,
) : (SplitNamespace) -> DisplayItem.Styling {
    override fun invoke(ns: SplitNamespace): DisplayItem.Styling {
        // Every child gets the full available width unchanged, whatever the column span is.
        val itemWidth = availableWidth
        // The flatMap joins the per-layout lists into one. Empty content still yields a container
        // with no children, never null.
        val children = node.content.content.flatMap {
            calculator.displayItem(
                layout = it,
                itemInfo = itemInfo,
                availableHeight = null,
                availableWidth = itemWidth,
                columnSpan = columnSpan,
                layoutModifiers = layoutModifiers,
                namespace = ns,
            )
        }
        // These fields match the outer foreach container, except that width is always null here
        // and the list layout style comes from the constructor.
        return DisplayItem.Styling(
            anchor = null,
            backgroundColor = DisplayColorVariants.clear,
            bindings = emptyList(),
            childLayout = DisplayItem.Styling.ChildLayout.LinearVertical,
            columnSpan = columnSpan,
            children = children,
            listLayoutStyle = itemListLayoutStyle,
            padding = EdgeInsets.zero,
            borderColor = null,
            borderWidth = null,
            width = null,
            height = null,
            cornerRadius = 0.0,
            float = null,
            id = null,
            maxY = null,
            minHeight = null,
            positionSwitch = null,
            scrollBackground = null,
            shadow = null,
            squeezeOrder = emptyList(),
            tapTarget = null,
            x = null,
            y = null,
        )
    }
}
