/*
 * Turns a configured text style into a display-ready one by resolving its color, evaluating its
 * size and building a font descriptor with measured metrics. The spacing and height settings are
 * copied through as unevaluated expressions. The TextStyleValue overload does the resolution
 * inside a log context that its finally block pops on every exit. The TextStyle overload sends
 * literal values straight to it and evaluates expression styles first. A missing color, size or
 * font, or any exception, gives null after a warning, never a partly filled style.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.TextAlignment
import fi.selbenix.common.appconfig.n3k.TextStyle
import fi.selbenix.common.appconfig.n3k.TextStyleValue

/**
 * Only color and font are resolved; extraHeight, letterSpacing, lineHeightMultiplier and
 * lineSpacing stay as expression nodes, so they are numbers only after someone evaluates them.
 */
data class DisplayTextStyle(
    val source: TextStyleValue?,
    val alignment: TextAlignment,
    val font: MeasuredFontDescriptor,
    val extraHeight: ExpressionTreeNode?,
    val letterSpacing: ExpressionTreeNode?,
    val lineHeightMultiplier: ExpressionTreeNode?,
    val lineSpacing: ExpressionTreeNode?,
    val color: DisplayColorVariants,
) {
    companion object {
        fun make(
            textStyleValue: TextStyleValue,
            log: StylingLog,
            typefaceMetrics: TypefaceMetrics,
            context: EvaluationContext,
        ): DisplayTextStyle? {
            // Pushed before the try so the finally block balances it on every path, including the
            // early null returns from inside the run blocks.
            log.addContextKey("textStyleValue", textStyleValue)
            try {
                // An inline color value wins; otherwise a non-empty reference name is looked up in
                // the context namespace, and the result is kept only if it is already
                // DisplayColorVariants, so a name bound to any other kind of value ends in the
                // warning.
                val displayColor = textStyleValue.color.asValue?.let { DisplayColorVariants.specColors(it.variants) }
                    ?: run {
                        // try the namespace
                        textStyleValue.color.asRef?.let { ref ->
                            if (ref.reference.isNotEmpty()) context.namespace.value(ref.reference) else null
                        } as? DisplayColorVariants
                    }
                    ?: run {
                        log.warn("Didn't find color in text style")
                        return null
                    }

                // The size must be evaluated here because the font descriptor needs a concrete
                // number; a null evaluation result stops the build.
                val size = evaluate(textStyleValue.size, context)?.let { it.forceAsDouble() }
                    ?: run {
                        log.warn("Didn't find valid size in text style")
                        return null
                    }

                val fontDescriptor = context.fonts.fontDescriptor(textStyleValue, size)
                    ?: run {
                        log.warn("Could not create font descriptor from text style")
                        return null
                    }

                // Metrics are taken for the final descriptor, which already carries the evaluated
                // size.
                val metrics = typefaceMetrics.metricsForFontDescriptor(fontDescriptor)

                return DisplayTextStyle(
                    source = textStyleValue,
                    alignment = textStyleValue.alignment,
                    font = MeasuredFontDescriptor(fontDescriptor, metrics),
                    extraHeight = textStyleValue.extraHeight,
                    letterSpacing = textStyleValue.letterSpacing,
                    lineHeightMultiplier = textStyleValue.lineHeightMultiplier,
                    lineSpacing = textStyleValue.lineSpacing,
                    color = displayColor,
                )
            } catch (e: Exception) {
                // Exceptions from evaluation, namespace lookup or font creation are turned into
                // null, so callers only ever handle the nullable result.
                log.warn("Caught an exception trying to create a DisplayTextStyle", e)
                return null
            } finally {
                log.popContext()
            }
        }

        fun make(
            specTextStyle: TextStyle,
            log: StylingLog,
            typefaceMetrics: TypefaceMetrics,
            context: EvaluationContext,
        ): DisplayTextStyle? {
            // An expression may yield a finished DisplayTextStyle, returned as is, or a raw
            // TextStyleValue, which goes through the other make; anything else, null included, is
            // logged with "(null)" standing in for a missing value.
            val displayTextStyle = when (specTextStyle) {
                is TextStyle.Value -> DisplayTextStyle.make(
                    textStyleValue = specTextStyle.value,
                    log = log,
                    typefaceMetrics = typefaceMetrics,
                    context = context,
                )
                is TextStyle.Expression -> when (val value = evaluate(specTextStyle.expr, context)) {
                    is DisplayTextStyle -> value
                    is TextStyleValue -> DisplayTextStyle.make(value, log, typefaceMetrics, context)
                    else -> {
                        log.warn(
                            "Text style expression value was not a TextStyleValue",
                            null,
                            mapOf("value" to (value ?: "(null)"))
                        )
                        null
                    }
                }
            }
            return displayTextStyle
        }
    }
}
