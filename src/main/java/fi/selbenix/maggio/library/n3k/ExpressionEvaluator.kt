/*
 * Walks a parsed expression tree. Atoms become numbers, scaled values, strings or looked-up
 * references, and operations combine the values of their two operands. A reference is resolved as
 * a chain: its name is read from the context's namespace, then each specifier (name, index or
 * call) is applied in turn to the previous result. Maps, lists and namespaces can be read by name
 * through asNamespace. Macros get their arguments unevaluated and AnyFuncs get them evaluated.
 * Failures are thrown as EvaluationError variants.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionOperator
import fi.selbenix.common.appconfig.n3k.ExpressionTreeAtom
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.ExpressionTreeReference
import fi.selbenix.common.appconfig.n3k.ExpressionTreeReferenceSpecifier
import java.util.Date

/**
 * Evaluates a layout expression in the context. A name that is not bound gives null; reading a
 * name, index or call on a null value is an error unless that step is optional, in which case the
 * whole reference gives null.
 */
fun evaluate(node: ExpressionTreeNode, context: EvaluationContext): Any? =
    when (node) {
        is ExpressionTreeNode.Atom -> evaluateAtom(node.atom, context)
        is ExpressionTreeNode.Operation -> evaluateOperation(node, context)
    }

/** Evaluates the node and fails when it gives no value. */
fun ExpressionTreeNode.requireEvaluate(context: EvaluationContext): Any =
    evaluate(this, context) ?: throw EvaluationError.MissingValue(this)

/** Evaluates a condition; anything but a Boolean, null included, is an error. */
fun evaluateConditional(node: ExpressionTreeNode, context: EvaluationContext): Boolean {
    val value = evaluate(node, context)
    // A null or non-Boolean value fails here, so AND and OR never treat a missing value as false.
    return value as? Boolean ?: throw EvaluationError.BadExpressionType(node, "Boolean", typeName(value))
}

/** Any number as a Double; other values give null. */
fun Any.asDouble(): Double? = (this as? Number)?.toDouble()

/** Like asDouble, but a value that is not a number is an error. */
fun Any.forceAsDouble(): Double = asDouble() ?: throw EvaluationError.BadType("Double", typeName(this))

/**
 * Values whose names can be read in expressions: namespaces themselves, maps with string keys, and
 * lists (which answer "count").
 */
@Suppress("UNCHECKED_CAST")
fun asNamespace(value: Any): EvaluationNamespace? =
    when (value) {
        is EvaluationNamespace -> value
        is Map<*, *> -> MapNamespace(value as Map<String, Any>)
        is List<*> -> EvaluationNamespaceCollectionWrapper(value as List<Any>)
        else -> null
    }

private fun typeName(value: Any?): String = value?.let { it::class.toString() } ?: "null"

/**
 * A number with a unit becomes a plain value through the context's scaler, so the same expression
 * can give different results in contexts with different scalers.
 */
private fun evaluateAtom(atom: ExpressionTreeAtom, context: EvaluationContext): Any? =
    when (atom) {
        is ExpressionTreeAtom.Number -> atom.number
        is ExpressionTreeAtom.NumberAndUnit -> context.scaler.scale(atom.number, atom.unit)
        is ExpressionTreeAtom.String -> atom.string
        is ExpressionTreeAtom.Reference -> evaluateReference(atom.reference, context)
    }

private fun evaluateReference(reference: ExpressionTreeReference, context: EvaluationContext): Any? {
    val value = context.namespace[reference.name]
    // A bare name without specifiers returns whatever the namespace holds, null included, without
    // an error.
    val specifier = reference.specifier ?: return value
    if (value == null) {
        // With the name unbound, an optional first step makes the whole reference null, while a
        // required one throws MissingReferenceValue.
        if (specifier.isOptional) return null
        throw EvaluationError.MissingReferenceValue(reference)
    }
    return evaluateSpecifier(value, specifier, context)
}

private fun evaluateSpecifier(
    value: Any,
    specifier: ExpressionTreeReferenceSpecifier,
    context: EvaluationContext,
): Any? {
    // For a Name step the value must be readable as a namespace (an EvaluationNamespace, a Map or
    // a List); otherwise BadType is thrown.
    val result = when (specifier) {
        is ExpressionTreeReferenceSpecifier.Name -> {
            val namespace = asNamespace(value) ?: throw EvaluationError.BadType("EvaluationNamespace", typeName(value))
            namespace[specifier.name]
        }
        is ExpressionTreeReferenceSpecifier.Index -> index(value, evaluate(specifier.value, context), specifier)
        is ExpressionTreeReferenceSpecifier.Call -> call(value, specifier.parameters, context)
    }
    // Each specifier kind carries its own following specifier; when there is none, this step's
    // result ends the chain.
    val next = when (specifier) {
        is ExpressionTreeReferenceSpecifier.Name -> specifier.specifier
        is ExpressionTreeReferenceSpecifier.Index -> specifier.specifier
        is ExpressionTreeReferenceSpecifier.Call -> specifier.specifier
    } ?: return result
    // The null check reads the next step's optional flag, not this one's: a null result stops the
    // chain quietly only when the step that would read it is optional.
    if (result == null) {
        if (next.isOptional) return null
        throw EvaluationError.MissingSpecifierValue(specifier)
    }
    return evaluateSpecifier(result, next, context)
}

@Suppress("UNCHECKED_CAST")
private fun index(value: Any, index: Any?, specifier: ExpressionTreeReferenceSpecifier.Index): Any? {
    // A numeric index on a list is truncated by toInt, so 1.7 reads item 1; a negative or
    // too-large index throws IndexOutOfBounds with the list and the index.
    if (value is List<*> && index is Number) {
        val i = index.toInt()
        if (i < 0 || i >= value.size) throw EvaluationError.IndexOutOfBounds(value as List<Any>, i)
        return value[i]
    }
    // A string index reads the value as a namespace, so a map entry can be read by a key computed
    // at run time; any other pairing, such as a number on a map, throws MissingSpecifierValue.
    if (index is String) {
        val namespace = asNamespace(value) ?: throw EvaluationError.BadType("EvaluationNamespace", typeName(value))
        return namespace[index]
    }
    throw EvaluationError.MissingSpecifierValue(specifier)
}

/**
 * A Macro receives the argument nodes and the context; an AnyFunc receives the arguments already
 * evaluated, with nulls kept in place.
 */
private fun call(value: Any, parameters: List<ExpressionTreeNode>, context: EvaluationContext): Any? =
    when (value) {
        is Macro -> value.run(parameters, context)
        is AnyFunc -> value.run(parameters.map { evaluate(it, context) })
        else -> throw EvaluationError.BadType("AnyFunc or Macro", typeName(value))
    }

private fun evaluateOperation(node: ExpressionTreeNode.Operation, context: EvaluationContext): Any? {
    val op = node.op
    when (op) {
        // These three return before both operands are evaluated: nil-coalescing evaluates p2 only
        // when p1 gives null, and AND and OR stop after p1 when it decides the result.
        ExpressionOperator.NIL_COALESCE -> return evaluate(node.p1, context) ?: evaluate(node.p2, context)
        ExpressionOperator.AND -> return evaluateConditional(node.p1, context) && evaluateConditional(node.p2, context)
        ExpressionOperator.OR -> return evaluateConditional(node.p1, context) || evaluateConditional(node.p2, context)
        else -> Unit
    }
    // Every other operator evaluates both operands, left before right, even when the operation
    // then fails.
    val v1 = evaluate(node.p1, context)
    val v2 = evaluate(node.p2, context)
    return when (op) {
        ExpressionOperator.EQUALS -> areEqual(v1, v2)
        ExpressionOperator.NOT_EQUALS -> !areEqual(v1, v2)
        ExpressionOperator.GT -> compare(op, v1, v2) > 0
        ExpressionOperator.GTE -> compare(op, v1, v2) >= 0
        ExpressionOperator.LT -> compare(op, v1, v2) < 0
        ExpressionOperator.LTE -> compare(op, v1, v2) <= 0
        else -> arithmetic(op, v1, v2)
    }
}

/** Numbers are equal by value whatever their type, so 2 equals 2.0. */
private fun areEqual(v1: Any?, v2: Any?): Boolean =
    if (v1 is Number && v2 is Number) v1.toDouble() == v2.toDouble() else v1 == v2

private fun compare(op: ExpressionOperator, v1: Any?, v2: Any?): Int =
    when {
        // Numbers compare as Doubles, so 2 is less than 2.5 across Int and Double; mixed kinds,
        // such as a number with a string, or a null operand throw InvalidOperation.
        v1 is Number && v2 is Number -> v1.toDouble().compareTo(v2.toDouble())
        v1 is Date && v2 is Date -> v1.compareTo(v2)
        v1 is String && v2 is String -> v1.compareTo(v2)
        else -> throw EvaluationError.InvalidOperation(op, v1 ?: "null", v2 ?: "null")
    }

/**
 * Two Ints give an Int for addition, subtraction and multiplication, so counters stay integers;
 * otherwise the result is a Double. Adding two strings joins them.
 */
private fun arithmetic(op: ExpressionOperator, v1: Any?, v2: Any?): Any {
    // Strings are joined only for ADDITION with two strings; a string with a number fails on the
    // next line.
    if (op == ExpressionOperator.ADDITION && v1 is String && v2 is String) return v1 + v2
    if (v1 !is Number || v2 !is Number) throw EvaluationError.InvalidOperation(op, v1 ?: "null", v2 ?: "null")
    // Example: 7 + 2 gives the Int 9, but 7 / 2 takes the Double path and gives 3.5; Int results
    // wrap on overflow as Kotlin Int arithmetic does.
    if (v1 is Int && v2 is Int && op != ExpressionOperator.DIVISION) {
        return when (op) {
            ExpressionOperator.ADDITION -> v1 + v2
            ExpressionOperator.SUBTRACTION -> v1 - v2
            ExpressionOperator.MULTIPLICATION -> v1 * v2
            else -> throw EvaluationError.InvalidOperation(op, v1, v2)
        }
    }
    val d1 = v1.toDouble()
    val d2 = v2.toDouble()
    return when (op) {
        ExpressionOperator.ADDITION -> d1 + d2
        ExpressionOperator.SUBTRACTION -> d1 - d2
        ExpressionOperator.MULTIPLICATION -> d1 * d2
        // Division by zero is not checked, so Double division gives Infinity or NaN.
        ExpressionOperator.DIVISION -> d1 / d2
        else -> throw EvaluationError.InvalidOperation(op, v1, v2)
    }
}
