/*
 * Pairs a condition expression tree with a list of string-keyed expression maps.
 */
package fi.selbenix.common.appconfig.n3k

data class ConditionalBindings(
    val conditional: ExpressionTreeNode,
    val content: List<Map<String, ExpressionTreeNode>>,
)
