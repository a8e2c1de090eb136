/*
 * Immutable data classes describing one styled element that wraps container content, with its
 * layout and appearance values held as expression trees.
 */
package fi.selbenix.common.appconfig.n3k

/**
 * Only columnSpan, content, bindings and squeezeOrder are required; every other property is
 * nullable, so an absent setting is null.
 */
data class StylingContentNode(
    val anchor: ExpressionTreeNode?,
    val backgroundColor: ExpressionTreeNode?,
    val bindings: List<Map<String, ExpressionTreeNode>>,
    val borderColor: ExpressionTreeNode?,
    val borderWidth: ExpressionTreeNode?,
    val cornerRadius: ExpressionTreeNode?,
    val columnSpan: ExpressionTreeNode,
    val content: ContainerContentNode,
    val float: FloatSide?,
    val height: ExpressionTreeNode?,
    val id: String?,
    val includeIf: ExpressionTreeNode?,
    val maxY: ExpressionTreeNode?,
    val minHeight: ExpressionTreeNode?,
    val padding: ElementPadding?,
    val positionSwitch: List<ConditionalPositionNode>?,
    val scrollBackgroundColor: ExpressionTreeNode?,
    val shadow: ElementShadow?,
    val squeezeOrder: List<String>,
    val tapTarget: ExpressionTreeNode?,
    val width: ExpressionTreeNode?,
    val x: ExpressionTreeNode?,
    val y: ExpressionTreeNode?,
) {

    /**
     * Pairs a required condition expression with an x and a y, either of which may be null.
     */
    data class ConditionalPositionNode(
        val condition: ExpressionTreeNode,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?,
    )
}
