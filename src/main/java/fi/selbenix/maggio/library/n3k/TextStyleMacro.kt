/*
 * Builds a DisplayTextStyle from a TextStyleTemplate. The macro's arguments are bound to
 * templateParams names in an overlay namespace, and each template field expression is evaluated
 * there. When a template field is absent, the matching field of an optional base style is used
 * instead, and a required field missing from both raises IncompleteValue. Family, style, weight
 * and size pick a font descriptor, which is paired with typeface metrics before everything is
 * assembled.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ColorVariants
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.FontStyle
import fi.selbenix.common.appconfig.n3k.TextAlignment
import fi.selbenix.common.appconfig.n3k.TextStyle
import fi.selbenix.common.appconfig.n3k.TextStyleTemplate
import fi.selbenix.common.appconfig.n3k.TextStyleValue

internal data class TextStyleMacro(val template: TextStyleTemplate, public val templateParams: List<String>) : Macro {
    override fun run(
      args: List<ExpressionTreeNode>,
      context: EvaluationContext,
    ): Any {
        // Arguments are evaluated in the caller's context, not the overlay. zip keeps only the
        // shorter length, so with params [a, b] and one argument only a is bound. A repeated param
        // name keeps its last value.
        val templateValues = mapOf(
            *templateParams.zip(args.map { scoped -> evaluate(scoped, context) }).toTypedArray(),
        )
        val innerContext = context.withOverlayNamespace(MapNamespace(templateValues))
        val evaluateOther: (ExpressionTreeNode) -> Any? = { item ->
            evaluate(item, innerContext)
        }

        fun badType(node: ExpressionTreeNode, expected: Any, actual: String): Nothing =
            throw EvaluationError.BadExpressionType(node, expected.toString(), actual)

        fun incomplete(field: String): Nothing =
            throw EvaluationError.IncompleteValue(TextStyleTemplate::class, field)

        // Evaluates an optional template field and casts the result, failing on a value of the wrong type.
        fun <T> readTemplate(
            field: (TextStyleTemplate) -> ExpressionTreeNode?,
            cast: (Any) -> T?,
            typeName: String,
        ): T? {
            val node = field(template) ?: return null
            val value = evaluateOther(node) ?: throw EvaluationError.MissingValue(node)
            return cast(value) ?: badType(node, typeName, value::class.toString())
        }

        // Only the alignment expression sees this extra namespace, layered over the parameter
        // bindings.
        val innerContext2 = innerContext.withOverlayNamespace(textAlignmentsNamespace.value)

        // A null base means every required field must come from the template. A non-null base must
        // evaluate to a wrapper or a literal TextStyle.Value.
        val base: TextStyleValue? = template.base?.let {
            when (val value = evaluateOther(it) ?: throw EvaluationError.MissingValue(it)) {
                is EvaluationNamespaceTextStyleWrapper -> value.textStyle.source
                is TextStyle.Value -> value.value
                else -> badType(it, "TextStyle or wrapper", value::class.toString())
            }
        }

        val alignment = template.alignment?.let {
            when (val value = evaluate(it, innerContext2) ?: throw EvaluationError.MissingValue(it)) {
                is TextAlignment -> value
                else -> badType(it, "TextAlignment", value::class.toString())
            }
        } ?: (base ?: incomplete("alignment")).alignment

        // The base's size is an expression too, so it is evaluated in the parameter context before
        // conversion to a double.
        val size = template.size?.let { (evaluateOther(it) ?: throw EvaluationError.MissingValue(it)).forceAsDouble() }
            ?: (base?.size ?: incomplete("size")).let {
                (evaluateOther(it) ?: throw EvaluationError.MissingValue(it)).forceAsDouble()
            }

        val templateFamily = readTemplate({ it.family }, { it as? String }, String::class.toString())
        // Template values always win over the base. The same fallback is used for weight and
        // style.
        val fontFamily = templateFamily ?: (base?.family ?: incomplete("family"))

        val templateWeight = readTemplate({ it.weight }, { it as? Int }, Int::class.toString())
        val fontWeight = templateWeight ?: (base?.weight ?: incomplete("weight"))

        val templateStyle = readTemplate({ it.style }, { it as? FontStyle }, FontStyle::class.toString())
        val fontStyle = templateStyle ?: (base?.style ?: incomplete("style"))
        // If no font matches the resolved family, style, weight and size, evaluation fails with
        // FontNotFound.
        val descriptor = context.fonts.fontDescriptor(
            fontFamily,
            fontStyle,
            fontWeight,
            size,
        ) ?: throw EvaluationError.FontNotFound(fontFamily, fontStyle, fontWeight)

        val metrics = context.typefaceMetrics.metricsForFontDescriptor(descriptor)
        val measuredDescriptor = MeasuredFontDescriptor(
            descriptor,
            metrics,
        )

        // A template color may be spec ColorVariants, converted by specColors, or already
        // DisplayColorVariants. A base color is either an inline value or a reference looked up in
        // the caller's namespace. A reference that resolves to anything other than
        // DisplayColorVariants yields null and ends in incomplete("color").
        val color = template.color?.let {
            val value = evaluateOther(it) ?: throw EvaluationError.MissingValue(it)
            (value as? ColorVariants)?.let { variants -> DisplayColorVariants.specColors(variants) }
                ?: (value as? DisplayColorVariants)
                ?: badType(it, "ColorVariants or DisplayColorStyle", value::class.toString())
        } ?: (base?.color?.let { colorOrRef ->
            val valueCase = colorOrRef.asValue
            if (valueCase != null) {
                DisplayColorVariants.specColors(valueCase.variants)
            } else {
                colorOrRef.asRef?.let { context.namespace.value(it.reference) as? DisplayColorVariants }
            }
        } ?: incomplete("color"))

        // These optional fields are copied without evaluation, template over base, and may stay
        // null.
        val extraHeight = template.extraHeight ?: base?.extraHeight
        val letterSpacing = template.letterSpacing ?: base?.letterSpacing
        val lineHeightMultiplier = template.lineHeightMultiplier ?: base?.lineHeightMultiplier
        val lineSpacing = template.lineSpacing ?: base?.lineSpacing

        return DisplayTextStyle(
            base,
            alignment,
            measuredDescriptor,
            extraHeight,
            letterSpacing,
            lineHeightMultiplier,
            lineSpacing,
            color,
        )
    }
}
