package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionOperator
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.ExpressionTreeReference
import fi.selbenix.common.appconfig.n3k.ExpressionTreeReferenceSpecifier
import fi.selbenix.common.appconfig.n3k.FontStyle

/**
 * Failures raised while evaluating expression trees; the subtypes carry the offending node,
 * reference or operands.
 */
sealed class EvaluationError : Exception() {
    /**
     * A lookup was attempted with an empty name.
     */
    object EmptyName : EvaluationError()

    /** The node has no associated value. */
    data class MissingValue(val node: ExpressionTreeNode) : EvaluationError()

    /** The reference has no associated value. */
    data class MissingReferenceValue(val reference: ExpressionTreeReference) : EvaluationError()

    /** The reference specifier has no associated value. */
    data class MissingSpecifierValue(val specifier: ExpressionTreeReferenceSpecifier) : EvaluationError()

    /**
     * A value's type differs from the one required; both types are kept as names.
     */
    data class BadType(val expected: String, val actual: String) : EvaluationError()

    /** The node does not evaluate like the expected type. */
    data class BadExpressionType(val expression: ExpressionTreeNode, val expected: String, val actual: String) : EvaluationError()

    /** An operation cannot be performed with the given parameters. */
    data class InvalidOperation(
        val operator: ExpressionOperator,
        val param1: Any,
        val param2: Any,
    ) : EvaluationError()

    /**
     * The failing index is kept together with the list it was used on.
     */
    data class IndexOutOfBounds(
        val indexable: List<Any>,
        val index: Int,
    ) : EvaluationError() {
        /**
         * Reports only the list size, not its contents, so large lists keep the message short.
         */
        override fun toString(): String = "Index $index out of bounds on indexable of size ${indexable.size}"
    }

    /**
     * A dynamic place holder attempted to dereference incomplete list or object data.
     */
    data class IncompleteValue(val type: Any, val field: String) : EvaluationError()

    /**
     * No font matched this family, style and weight combination.
     */
    data class FontNotFound(
        val familyName: String,
        val style: FontStyle,
        val weight: Int,
    ) : EvaluationError()
}
