/*
 * Runs a stored expression as a macro, binding each caller argument's evaluated value to the
 * template parameter at the same position.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

internal data class ExpressionMacro(val expression: ExpressionTreeNode, val templateParams: List<String>) : Macro {
    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        val evaluatedArgs = args.map { evaluate(it, context) }
        // zip stops at the shorter list, so extra arguments are ignored and unmatched parameter
        // names stay unbound.
        val namespace = MapNamespace(templateParams.zip(evaluatedArgs).toMap())
        return evaluate(expression, context.withOverlayNamespace(namespace))
    }
}
