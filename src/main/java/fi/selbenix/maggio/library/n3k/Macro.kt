package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

/**
 * A callable from layout expressions that gets its arguments unevaluated, so it decides which of
 * them to evaluate and in which context.
 */
interface Macro {
    /**
     * The evaluator does not catch what this throws; it reaches whoever called evaluate.
     */
    @Throws(Exception::class)
    fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any?
}
