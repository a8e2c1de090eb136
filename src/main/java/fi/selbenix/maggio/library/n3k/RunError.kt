/*
 * Sealed exception types for failures while running a function: a wrong argument count, an
 * argument or return value of the wrong type, or a required value that is missing.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

sealed class RunError : Exception() {
    data class BadNumberOfArguments(val expected: Int, val actual: Int) : RunError()
    /**
     * The index is the zero-based argument position; SavedArticles reports 0 for a bad first
     * argument.
     */
    data class ParameterConversionFailure(val index: Int, val value: Any?, val expectedType: String) :
        RunError()
    data class ReturnValueConversionFailure(val value: Any?, val expectedType: String) :
        RunError()
    data class MissingRequiredValue(val expression: ExpressionTreeNode) : RunError()
}
