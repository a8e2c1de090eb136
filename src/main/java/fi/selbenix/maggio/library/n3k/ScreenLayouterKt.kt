/*
 * Helpers for ScreenLayouter: evaluating a screen-layout conditional with only the view and
 * standard functions in scope, evaluating the column metrics, and building a rounder that snaps to
 * device pixel steps.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.ScreenLayout
import kotlin.math.ceil

private const val maxColumns = 2

internal fun evaluateConditional(
  node: ExpressionTreeNode,
  info: ViewInfo,
  log: StylingLog,
  function: (EvaluationNamespace) -> EvaluationContext,
): Boolean {
  var anyResult: Boolean
  val map = mutableMapOf<String, Any?>()
  val self = mutableMapOf<String, Any?>()
  val view = info
  self["view"] = view
  map["self"] = self
  map.putAll(makeStandardFunctions().values)

  val context = function(MapNamespace(map))

  // Any throwable is logged and treated as false, so a failing conditional only skips that layout.
  anyResult = try {
    evaluateConditional(node, context)
  } catch (t: Throwable) {
    log.warn("Error evaluating screen layout conditional", t)
    false
  }

  return anyResult
}

internal fun makeColumns(
  layout: ScreenLayout,
  log: StylingLog,
  context: EvaluationContext,
): Columns? {
  val columns = layout.content.columns ?: return null
  return try {
    fun calc(expr: ExpressionTreeNode): Double {
      val any = evaluate(expr, context)
      // A null result becomes 0.0, and any other value is converted by forceAsDouble.
      return any?.let { it.forceAsDouble() } ?: 0.0
    }
    Columns(calc(columns.width), calc(columns.separator), calc(columns.sides))
  } catch (t: Throwable) {
    log.warn("Failed to evaluate columns for screen layout", t, mapOf(Pair("screenLayout.content", layout.content)))
    null
  }
}

/**
 * Scale 2 gives step 0.5, so 1.2 becomes ceil(2.4) = 3, times 0.5 = 1.5, and -1.2 becomes -1.5; a
 * zero scale fails the require.
 */
internal fun makeRound(scale: Double): (Double) -> Double {
  require(scale != 0.0)
  val fixedBase = 1 / scale
  return { value ->
    val sign = if (value > 0) 1.0 else -1.0
    val scaledValue = ceil(value*sign / fixedBase)
    val roundedValue = scaledValue * fixedBase
    roundedValue * sign
  }
}
