/*
 * Formats dates by picking, for a named format reference, the first conditional format whose
 * condition holds for the date, then applying the matching SimpleDateFormat. The companion builds
 * one formatter per conditional format, in the same order, so position i in specDateFormats[name]
 * and dateFormatters[name] refer to the same format. The first formatDate reads the conditional
 * list from the evaluation namespace and checks its type. The second evaluates the conditions
 * against an overlay namespace and uses the winning index to choose the formatter.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ConditionalDateFormat
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.editions.internal.util.LocaleContextHolder
import java.text.SimpleDateFormat
import java.util.Date

class DateFormatters(
        val specDateFormats: Map<String, List<ConditionalDateFormat>>,
        val dateFormatters: Map<String, List<SimpleDateFormat>>
) {

    companion object {
        fun makeFromLayoutSpec(layoutSpec: LayoutSpecification): DateFormatters {
            return makeFromSpec(layoutSpec.dateFormats)
        }

        /**
         * The locale is read once, here, so formatters keep the locale current at construction.
         * Example: "short" mapped to [A, B] yields two formatters, and a match on B uses formatter
         * 1.
         */
        fun makeFromSpec(specDateFormats: Map<String, List<ConditionalDateFormat>>): DateFormatters {
            val dateFormatters: MutableMap<String, MutableList<SimpleDateFormat>> = mutableMapOf()

            for ((formatReferenceName, conditionalFormats) in specDateFormats) {
                val formatters = conditionalFormats
                        .map { SimpleDateFormat(it.dateFormat.pattern, LocaleContextHolder.INSTANCE.getLocaleContext().locale) }
                        .toMutableList()
                dateFormatters[formatReferenceName] = formatters
            }

            return DateFormatters(specDateFormats, dateFormatters)
        }
    }

    @Throws(FormatError::class)
    fun formatDate(date: Date, isDateOnlyDate: Boolean, formatReference: String, context: EvaluationContext): String {
        // The conditional list comes from the context namespace, not from specDateFormats, but the
        // formatter is still looked up by the same reference name.
        val format = context.namespace[formatReference]
                ?: throw FormatError("No date format found", null, mapOf("formatReference" to formatReference))

        val conditionalFormats = format as? List<*>
                ?: throw FormatError("Value wasn't a list", null, mapOf("formatReference" to formatReference, "format" to format))

        // Only the first element is type-checked; a null first element passes, and the remaining
        // elements are cast unchecked.
        val firstFormat = conditionalFormats.first()
        if (firstFormat != null && firstFormat !is ConditionalDateFormat) {
            throw FormatError("Value wasn't a list of ConditionalDateFormats", null, mapOf("formatReference" to formatReference, "format" to format))
        }

        @Suppress("unchecked_cast")
        val dateFormats = conditionalFormats as List<ConditionalDateFormat>

        return formatDate(date, isDateOnlyDate, formatReference, dateFormats, context)
    }

    @Throws(FormatError::class)
    fun formatDate(
            date: Date,
            isDateOnlyDate: Boolean,
            formatReference: String,
            conditionalFormats: List<ConditionalDateFormat>,
            context: EvaluationContext
    ): String {
        // These names are what the conditional expressions can refer to when deciding which format
        // applies.
        val evaluationNamespace: Map<String, Any> = mapOf(
                "date" to date,
                "isDateOnlyDate" to isDateOnlyDate
        )

        // The overlay puts date and isDateOnlyDate in front of the caller's namespace without
        // changing the caller's context.
        val modifiedContext: EvaluationContext = context.withOverlayNamespace(MapNamespace(evaluationNamespace))

        // indexOfFirst stops at the first condition that is true. Any exception thrown while
        // evaluating a condition is wrapped in a FormatError.
        val index: Int = try {
            conditionalFormats
                    .map { it.conditional }
                    .indexOfFirst { evaluateConditional(it, modifiedContext) }
        } catch (throwable: Throwable) {
            throw FormatError("Date format evaluation error", throwable, emptyMap())
        }

        // indexOfFirst returns -1 when no condition matches, for example when the list is empty.
        if (index < 0) {
            throw FormatError(
                    "No matching formatter found for date",
                    null,
                    mapOf("formatReference" to formatReference, "date" to date)
            )
        }

        val formatters = dateFormatters[formatReference]
                ?: throw FormatError("No date formatter found", null, mapOf("formatReference" to formatReference))

        // This guards against a matching index past the end of the formatter list built for this
        // reference.
        return if (index < formatters.size) {
            formatters[index].format(date)
        } else {
            throw FormatError(
                    "No date formatter found",
                    null,
                    mapOf("formatReference" to formatReference, "index" to index)
            )
        }
    }

    /**
     * The context map carries the lookup keys involved in the failure, such as formatReference,
     * format, date or index, for diagnostics.
     */
    class FormatError(
            override val message: String,
            override val cause: Throwable?,
            val context: Map<String, Any?>
    ) : Exception(message, cause)
}
