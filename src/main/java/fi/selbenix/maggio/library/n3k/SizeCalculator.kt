package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.unsafeCast
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

import java.util.Calendar
import java.util.Date

@ExperimentalUnsignedTypes

internal fun evaluateIncludeIf(node: ExpressionTreeNode?, log: StylingLog, context: EvaluationContext): Boolean {
        // A missing condition includes the item; an evaluation error excludes it and is logged
        // instead of thrown.
        return if (node == null)
                true
            else
                try {
                    evaluateConditional(node, context)
                }
                catch (e: Exception) {
                    log.warn("Error evaluating includeIf", e, mapOf("conditional" to node))
                    false
                }
    }

/**
 * Checks midnight in the device's default time zone; milliseconds are ignored, so 00:00:00.500
 * counts as date only.
 */
internal fun isDateOnly(date: Date): Boolean {
        val cal = Calendar.getInstance()
        cal.time = date
        val hour = cal.get(Calendar.HOUR_OF_DAY) // Use .HOUR_OF_DAY for 0 - 23 format.
        val min = cal.get(Calendar.MINUTE)
        val sec = cal.get(Calendar.SECOND)
        return hour == 0 && min == 0 && sec == 0
    }

    @OptIn(ExperimentalUnsignedTypes::class)
    internal fun<NS : EvaluationNamespaceWritable> NS.modifySelf(function: (self: MutableMap<String, Any>) -> Unit) {
        // Does nothing when "self" is absent or not a map; the cast assumes string keys.
        val self = this["self"] as? MutableMap<*, *> ?: return
        function(self.unsafeCast())
    }
