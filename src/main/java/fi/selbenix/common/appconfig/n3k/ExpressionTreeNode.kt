/*
 * Builds expressions as binary trees: leaves wrap an atom, and operations apply an operator to two
 * subtrees; asAtom and asOperation cast to that case or yield null.
 */
package fi.selbenix.common.appconfig.n3k

sealed class ExpressionTreeNode {
    val asAtom: Atom?
        get() = this as? Atom

    val asOperation: Operation?
        get() = this as? Operation

    data class Atom(
        val atom: ExpressionTreeAtom
    ) : ExpressionTreeNode()

    data class Operation(
        val op: ExpressionOperator,
        val p1: ExpressionTreeNode,
        val p2: ExpressionTreeNode
    ) : ExpressionTreeNode()
}
