/*
 * Padding is either an amount with a unit or an expression tree.
 */
package fi.selbenix.common.appconfig.n3k

sealed class ParsedPadding {
    data class Value(val amount: Double, val unit: SizeUnit) : ParsedPadding()
    data class Expression(val expr: ExpressionTreeNode) : ParsedPadding()

    /**
     * Each accessor returns null when the padding is the other subclass.
     */
    val asExpression: Expression? get() = this as? Expression
    val asValue: Value? get() = this as? Value
}
