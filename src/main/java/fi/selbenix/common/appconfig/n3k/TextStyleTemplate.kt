/*
 * Collects ten text-style properties and a base, each an optional expression tree, so a template
 * may give any subset of them.
 */
package fi.selbenix.common.appconfig.n3k

data class TextStyleTemplate(
    val base: ExpressionTreeNode?,
    val alignment: ExpressionTreeNode?,
    val color: ExpressionTreeNode?,
    val extraHeight: ExpressionTreeNode?,
    val family: ExpressionTreeNode?,
    val letterSpacing: ExpressionTreeNode?,
    val lineHeightMultiplier: ExpressionTreeNode?,
    val lineSpacing: ExpressionTreeNode?,
    val size: ExpressionTreeNode?,
    val style: ExpressionTreeNode?,
    val weight: ExpressionTreeNode?
)
