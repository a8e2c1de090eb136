/*
 * Resolves a FragmentNode by name to a fragment layout in the calculator's layout spec. It then
 * hands styling to calculator.stylingItem with this node's height, width, column span, modifiers
 * and namespace. It returns null when includeIf is false, when the source is not a string, or when
 * no fragment has that name.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.FragmentNode

/**
 * The [DisplayItem] factory for a [FragmentNode]
 */
internal class FragmentItemStyling(
    private val node: FragmentNode,
    private val calculator: SizeCalculator,
    private val itemInfo: ItemInfo,
    private val availableHeight: Double?,
    private val availableWidth: Double,
    private val columnSpan: Int,
    private val layoutModifiers: StylingLayoutModifiers,
    private val namespace: SplitNamespace,
) : (EvaluationContext) -> DisplayItem.Styling? {
    override fun invoke(evaluationContext: EvaluationContext): DisplayItem.Styling? {
        if (!evaluateIncludeIf(node.includeIf, calculator.log, evaluationContext)) {
            return null
        }
        val sourceValue = evaluate(node.source, evaluationContext)
        // The source must evaluate to a String name. Null or any other type is logged and yields
        // null.
        val sourceName = sourceValue as? String
            ?: run {
                calculator.log.warn("Fragment source value was not string", scopedContext = mapOf("sourceValue" to (sourceValue ?: "(null)")))
                return null
            }
        // The name is pushed before the lookup so that later warnings carry it. The finally block
        // pops it on every path, including the early null return and exceptions. The returns above
        // this line push nothing, so they must not pop.
        calculator.log.addContextKey("fragment.source.name", sourceName)
        return try {
            // Only the first fragment with a matching name is used.
            val fragment = calculator.layoutSpec.fragmentLayouts.find { it.name == sourceName }
            if (fragment == null) {
                calculator.log.warn("No fragment with name found")
                return null
            }
            // No request ID is forwarded, and the nested result is returned as is.
            calculator.stylingItem(
                layout = fragment.content,
                itemInfo = itemInfo,
                availableHeight = availableHeight,
                availableWidth = availableWidth,
                requestID = null,
                columnSpan = columnSpan,
                layoutModifiers = layoutModifiers,
                namespace = namespace,
            )
        } finally {
            calculator.log.popContext()
        }
    }
}
