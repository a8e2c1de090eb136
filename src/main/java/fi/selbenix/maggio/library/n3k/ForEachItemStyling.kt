/*
 * Expands a ForEachNode into a single container Styling with one child per element of a list
 * evaluated at runtime. The steps run in a fixed order: check includeIf, evaluate the source and
 * require a List, and then, for each element, bind foreachIndex, foreachItem and foreachCount and
 * run an ElementStyling in a fresh namespace. Last, the code chooses the child layout and an
 * optional rounded width. It returns null only when the node is excluded or the source is not a
 * list.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ChildLayout
import fi.selbenix.common.appconfig.n3k.FlowAlignment
import fi.selbenix.common.appconfig.n3k.ForEachNode

/**
 * The [DisplayItem] factory for a [ForEachNode]
 */
internal class ForEachItemStyling(
    private val node: ForEachNode,
    private val calculator: SizeCalculator,
    private val itemInfo: ItemInfo,
    private val columnSpan: Int,
    private val namespace: SplitNamespace,
    private val availableWidth: Double,
    private val layoutModifiers: StylingLayoutModifiers,
) : (EvaluationContext) -> DisplayItem.Styling? {
    override fun invoke(evaluationContext: EvaluationContext): DisplayItem.Styling? {
        // When includeIf is false, the whole node is dropped before the source is evaluated.
        if (!evaluateIncludeIf(node.includeIf, calculator.log, evaluationContext)) {
            return null
        }
        val sourceValue = evaluate(node.source, evaluationContext)
        // A null source or a non-list value is logged and skipped. An empty list passes and gives
        // a container with no children.
        val sourceList = sourceValue as? List<*>
            ?: run {
                calculator.log.warn("ForEach source was not a list", scopedContext = mapOf("sourceValue" to (sourceValue ?: "(null)")))
                return null
            }
        // The count is computed once, so every element sees the same foreachCount.
        val itemCount = sourceList.size

        // A list layout style exists only for Article item info; otherwise it is null. The same
        // value goes to every element and to the container.
        val articleInfo = itemInfo as? ItemInfo.Article
        val listLayoutStyle = articleInfo?.info?.article?.listLayoutStyleType

        // For a source of [a, b, c], the bindings are index 0, 1, 2 with count 3. Because of
        // mapNotNull, children exist only for runs that return a non-null result.
        val children = sourceList.withIndex().mapNotNull { (index, value) ->
            val local = mapOf(
                "foreachIndex" to index,
                "foreachItem" to value,
                "foreachCount" to itemCount,
            )
            // Each element gets a new SplitNamespace wrapping the outer namespace with an empty
            // map, rather than one instance shared across elements.
            Bindings.makeWithNames(local, evaluationContext).run(
                namespace = SplitNamespace(namespace, emptyMap()),
                function = ElementStyling(
                    node = node,
                    columnSpan = columnSpan,
                    itemListLayoutStyle = listLayoutStyle,
                    calculator = calculator,
                    itemInfo = itemInfo,
                    availableWidth = availableWidth,
                    layoutModifiers = layoutModifiers,
                ),
            )
        }

        // When no child layout is given, the layout is vertical. A horizontal flow is always
        // centred, and a missing width is only warned about, not rejected.
        val childLayout = when (node.childLayout) {
            null, ChildLayout.LINEAR_VERTICAL -> DisplayItem.Styling.ChildLayout.LinearVertical
            ChildLayout.FLOW_HORIZONTAL -> {
                if (node.width == null) {
                    calculator.log.warn("No width specified for foreach node with flowHorizontal childLayout")
                }
                DisplayItem.Styling.ChildLayout.FlowHorizontal(FlowAlignment.CENTER)
            }
        }
        // Width is evaluated in the constructor's namespace, not in the evaluation context. It
        // stays null if the node has no width or the evaluation yields null.
        val width = node.width?.let {
            calculator.optionalEvaluate(it, node, "width", namespace)?.forceAsRounded(calculator)
        }
        return DisplayItem.Styling(
            anchor = null,
            backgroundColor = DisplayColorVariants.clear,
            bindings = emptyList(),
            childLayout = childLayout,
            columnSpan = columnSpan,
            children = children,
            listLayoutStyle = listLayoutStyle,
            padding = EdgeInsets.zero,
            borderColor = null,
            borderWidth = null,
            width = width,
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

    /**
     * The value is coerced to Double, passed through the calculator's rounder, and converted back
     * to Double.
     */
    private fun Any.forceAsRounded(calculator: SizeCalculator): Double {
        val double = forceAsDouble()
        return calculator.rounder(double).toDouble()
    }
}
