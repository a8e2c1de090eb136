/*
 * Pairs a source expression and content with optional child layout, alignment, width and inclusion
 * condition.
 */
package fi.selbenix.common.appconfig.n3k

data class ForEachNode(
        val childLayout: ChildLayout?,
        val content: ContainerContentNode,
        val flowAlignment: FlowAlignment?,
        val includeIf: ExpressionTreeNode?,
        val source: ExpressionTreeNode,
        val width: ExpressionTreeNode?
)
