/*
 * Bundles a join's child nodes with its separator and source expressions.
 */
package fi.selbenix.common.appconfig.n3k

data class TextNodeJoin(
    val each: List<TextNode>,
    val separator: ExpressionTreeNode,
    val source: ExpressionTreeNode
)
