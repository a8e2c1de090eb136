/*
 * Pairs a conditional expression tree with a StylingContentNode holding content.
 */
package fi.selbenix.common.appconfig.n3k

data class ItemLayout(
    val conditional: ExpressionTreeNode,
    val content: StylingContentNode
)
