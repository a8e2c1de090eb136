/*
 * Holds a text style as either an expression tree or a concrete style value.
 */
package fi.selbenix.common.appconfig.n3k

sealed class TextStyle {
  /**
   * Yields null for the Value case.
   */
  val asExpression: Expression? get() = this as? Expression
  val asValue: Value? get() = this as? Value

  data class Expression(val expr: ExpressionTreeNode) : TextStyle()
  data class Value(val value: TextStyleValue) : TextStyle()
}
