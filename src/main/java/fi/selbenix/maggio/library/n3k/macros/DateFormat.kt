/*
 * Macro formatting a date with a format string: it requires exactly two arguments, evaluates and
 * type-checks them as Date then String, and delegates to the context's dateFormatters. Bad
 * arguments raise Error subclasses; formatting failures are logged and yield null.
 */
package fi.selbenix.maggio.library.n3k.macros

import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.maggio.library.n3k.EvaluationContext
import fi.selbenix.maggio.library.n3k.Macro
import fi.selbenix.maggio.library.n3k.evaluate
import java.util.Date

//
// Date formatting macro.
//
// Takes two arguments, a date and the format string, and
// produces the date or time formatted to that format.
//
object DateFormat : Macro {
    sealed class Error : Exception() {
        class BadNumberOfArguments(val count: Int) : Error()
        class MissingArgumentValue(val index: Int) : Error()
        class BadArgumentType(val index: Int, expected: String, actual: String) : Error()
    }

    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        // Arity is checked before evaluation, so no argument expression runs when the count is
        // wrong.
        if (args.size != 2) throw Error.BadNumberOfArguments(args.size)

        val dateValue = evaluate(args[0], context) ?: throw Error.MissingArgumentValue(0)
        val date = dateValue as? Date
            ?: throw Error.BadArgumentType(0, Date::class.simpleName ?: "(unnamed type)", dateValue::class.simpleName ?: "(unnamed type)")
        // The format argument is evaluated only after the date passed its checks.
        val formatValue = evaluate(args[1], context) ?: throw Error.MissingArgumentValue(1)
        val format = formatValue as? String
            ?: throw Error.BadArgumentType(1, String::class.simpleName ?: "(unnamed type)", formatValue::class.simpleName ?: "(unnamed type)")

        // Any Throwable from formatting is logged as a warning and becomes null rather than
        // propagating.
        return try {
            context.dateFormatters.formatDate(date = date, isDateOnlyDate = false, formatReference = format, context = context)
        } catch (@Suppress("TooGenericExceptionCaught") t: Throwable) {
            Log.warn("Error formatting date: $t")
            null
        }
    }
}
