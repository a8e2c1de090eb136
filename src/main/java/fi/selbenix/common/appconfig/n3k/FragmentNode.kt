/*
 * Holds a source expression and an optional inclusion expression, both as expression trees.
 */
package fi.selbenix.common.appconfig.n3k

data class FragmentNode(
        val includeIf: ExpressionTreeNode?,
        val source: ExpressionTreeNode
)
