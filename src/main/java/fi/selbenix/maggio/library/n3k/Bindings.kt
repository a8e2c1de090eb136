/*
 * Evaluates N3k binding expressions into named values layered over an existing evaluation context,
 * and lets callers run code with those values visible. The factories keep only the conditional
 * bindings whose condition holds, flatten their content in order, and evaluate each entry against
 * a context that already sees the earlier results. The try variants catch any exception, log a
 * warning and return bindings with no names. run hands the caller a fresh namespace built over
 * these values and copies back what it set locally.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ConditionalBindings
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.LayoutSpecification

/**
 * Represents a set of N3k bindings in the [EvaluationContext] namespace. Used to modify a temporary
 * [EvaluationContext].
 */
class Bindings(private val context: BindingsEvaluationContext) {
    /**
     * The function receives a SplitNamespace with empty locals over the caller's namespace
     * combined with these values; only after it returns are its local values written into
     * namespace, so names it sets outlive the call.
     */
    fun <T : Any> run(namespace: SplitNamespace, function: (SplitNamespace) -> T): T {
        val bindingsNamespace = BindingsNamespace(namespace, MapNamespace(values))
        val namespaceSplit = SplitNamespace(bindingsNamespace, mapOf<String, Any?>())
        val result = function(namespaceSplit)
        namespace.putAll(namespaceSplit.allLocalValues)
        return result
    }

    /**
     * Computed on each access from the context's split namespace rather than stored in this
     * object.
     */
    val values: Map<String, Any?>
        get() = context.splitNamespace.allLocalValues

    companion object {
        /**
         * @throws Exception if [conditionalBindings] evaluation fails
         */
        fun makeWithConditionalBindings(
            conditionalBindings: List<ConditionalBindings>,
            evaluationContext: EvaluationContext,
        ): Bindings {
            // Keeps input order; an exception from evaluateConditional propagates to the caller.
            val matchingBindings: MutableList<ConditionalBindings> = arrayListOf()
            for (bindings in conditionalBindings) {
                if (evaluateConditional(bindings.conditional, evaluationContext)) {
                    matchingBindings.add(bindings)
                }
            }
            // Maps from earlier matching entries come first, so a later map can rebind a name: if
            // entries with x=1 and x=2 both match, x ends as 2.
            val bindingsToUse: MutableList<Map<String, ExpressionTreeNode>> = arrayListOf()
            for (bindings in matchingBindings) {
                bindingsToUse.addAll(bindings.content)
            }
            return makeWithSpecBidings(bindingsToUse, evaluationContext)
        }

        fun makeWithNames(names: Map<String, Any?>, evaluationContext: EvaluationContext): Bindings {
            val bindingsContext = BindingsEvaluationContext.makeWithOverlayNames(evaluationContext, names)
            return Bindings(bindingsContext)
        }

        /**
         * @throws Exception if [specBindings] evaluation fails
         */
        fun makeWithSpecBidings(
            specBindings: List<Map<String, ExpressionTreeNode>>,
            evaluationContext: EvaluationContext,
        ): Bindings {
            // linkedMapOf keeps names in the order they were evaluated.
            val bindings: MutableMap<String, Any?> = linkedMapOf()
            var bindingsContext = BindingsEvaluationContext.makeWithOverlayNames(evaluationContext, bindings)
            for (spec in specBindings) {
                for ((name, value) in spec.entries) {
                    // Each value sees every name bound before it, so with x=2 first, a later y = x
                    // + 1 yields 3.
                    val evaluated = evaluate(value, bindingsContext)
                    bindings[name] = evaluated
                    // A context over the updated map is built after each name so the next
                    // evaluation runs against it.
                    bindingsContext = BindingsEvaluationContext.makeWithOverlayNames(evaluationContext, bindings)
                }
            }
            return Bindings(bindingsContext)
        }

        fun tryWithConditionalBindings(
            conditionalBindings: List<ConditionalBindings>,
            log: StylingLog,
            evaluationContext: EvaluationContext,
        ): Bindings {
            return try {
                makeWithConditionalBindings(conditionalBindings, evaluationContext)
            } catch (e: Exception) {
                log.warn("Failed to add conditional bindings", e)
                // The fallback has EmptyNamespace as its base, so it exposes neither bound names
                // nor the outer namespace.
                Bindings(BindingsEvaluationContext.makeWithOnlyNames(evaluationContext, mapOf()))
            }
        }

        /**
         * Reads only spec.bindings from the layout specification.
         */
        fun tryWithSpec(spec: LayoutSpecification, log: StylingLog, evaluationContext: EvaluationContext): Bindings {
            return tryWithConditionalBindings(spec.bindings, log, evaluationContext)
        }

        fun tryWithSpecBindings(
            specBindings: List<Map<String, ExpressionTreeNode>>,
            log: StylingLog,
            evaluationContext: EvaluationContext,
        ): Bindings {
            return try {
                makeWithSpecBidings(specBindings, evaluationContext)
            } catch (e: Exception) {
                log.warn("Failed to add spec bindings", e)
                Bindings(BindingsEvaluationContext.makeWithOnlyNames(evaluationContext, mapOf()))
            }
        }
    }
}
