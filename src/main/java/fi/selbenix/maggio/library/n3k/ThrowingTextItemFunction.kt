/*
 * Builds one text display item. It checks the node's condition, resolves the text style, and gets
 * the text from a source, a join or a concatenation of child text nodes. It then lays the text out
 * with an Android StaticLayout to measure it. The calculator provides evaluation, colors, padding,
 * scaling and rounding. Most problems are logged and return null, but required values such as
 * maxWidth throw, and SizeCalculator.textItem catches that. The finished item is stored in the
 * namespace under the node's id.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Paint
import android.graphics.text.LineBreaker
import android.os.Build
import android.text.Layout
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.TextNode
import fi.selbenix.common.appconfig.n3k.TextSide
import fi.selbenix.common.appconfig.n3k.TextStyle

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min

internal class ThrowingTextItemFunction (
    private val node: TextNode,
    private val calculator: SizeCalculator,
    private val namespace: SplitNamespace,
    private val itemInfo: ItemInfo,
    private val availableHeight: Double?,
    private val availableWidth: Double): (EvaluationContext) -> DisplayItem.Text? {

    override operator fun invoke(evaluationContext: EvaluationContext): DisplayItem.Text? {

        // Process "IncludeIf"
        if (!evaluateIncludeIf(node.includeIf, calculator.log, evaluationContext)) {
            return null
        }

        // Resolve the text style from a wrapper, a raw style or a display style

        val textStyleRaw = evaluateNode(evaluationContext, node.textStyle)
        // A style is needed to lay out the text, so without one the node is left out.
        if(textStyleRaw == null) {
            calculator.log.warn("No text style found", null, mapOf("expression" to node.textStyle))
            return null
        }

        // Tried in order: a wrapper, then a raw TextStyle turned into a display style, then a
        // display style.
        val textStyle =
            (textStyleRaw as? EvaluationNamespaceTextStyleWrapper)?.textStyle
            ?: ((textStyleRaw as? TextStyle)?.let {
                DisplayTextStyle.make(it, calculator.log, calculator.typefaceMetrics, evaluationContext)
            })
            ?: textStyleRaw as? DisplayTextStyle
            ?: run {
                calculator.log.warn("Text style expression resulted in unrecognized type", null, mapOf("expression" to node.textStyle, "value" to textStyleRaw))
                return null
            }

        // Padding is rounded like other boxes and reduces the layout width below.
        val padding = node.padding?.let { calculator.edgeInsets(it, namespace) }?.rounded(calculator.rounder) ?: EdgeInsets.zero

        // Evaluate "source", "join" or "concatenate"
        val string: SpannableString? = if (node.source != null) {
            // Source wins over join, and join over concatenate. The source text is styled by
            // evaluating the node's text style expression again, not by the style resolved above.
            calculator.spannableString(node, evaluationContext, namespace, null)
        }
        else if (node.join != null) {
            // The join's separator takes the style resolved above.
            calculator.joinedText(node.join!!, textStyle, namespace)
        }
        else if (node.concatenate != null) {
            val joinedString = SpannableStringBuilder("")
            for (textNode in node.concatenate!!) {
                // Each concatenated node goes through textItem, so its own condition and style
                // apply, and it is measured and stored by id. A child that is left out or fails
                // adds nothing.
                val displayText = calculator.textItem(textNode, itemInfo, availableHeight, availableWidth, namespace)
                displayText?.let { joinedString.append(it.spannableString) }
            }
            SpannableString(joinedString)
        }
        else {
            calculator.log.warn("No usable source, join or concatenate found on text node")
            return null
        }
        if (string == null) {
            calculator.log.warn("No text value found", null, mapOf("content" to node.content))
            return null
        }

        // Evaluate "backgroundColor"
        val backgroundColorRaw = node.backgroundColor?.let { evaluateNode(evaluationContext, it) }
        // A background that is not a color gives none, and the item then gets a clear background.
        val backgroundColor = backgroundColorRaw?.let { calculator.color(it) }

        // Evaluate maxWidth
        val maxWidth = node.maxWidth?.let { calculator.requireEvaluate(it, node, "maxWidth", namespace) }?.forceAsRounded(calculator)

        // Evaluate width, available width reduced by padding
        val width = node.width?.let { evaluateNode(evaluationContext, it)?.forceAsRounded(calculator)?.let { it -padding.width } }

        // Create style layout
        // Evaluate "lineSpacing"
        val lineSpacing = textStyle.lineSpacing?.let { evaluateNode(evaluationContext, it)?.forceAsRounded(calculator) }?.let { calculator.scaler.dpToPixels(it) } ?: 0.0
        val lineHeightMultiplier = textStyle.lineHeightMultiplier?.let { evaluateNode(evaluationContext, it)?.forceAsDouble() } ?: 1.0
        // Order: width, already less padding, then maxWidth, which is not reduced by padding, then
        // the available width floored minus the padding rounded up. Example: 300.6 with padding
        // 16.2 gives 300 − 17 = 283. Line spacing above is converted to pixels and is 0 when
        // unset.
        val layoutWidth = width ?: maxWidth ?: (floor(availableWidth) - ceil(padding.width))
        // The paint carries no text size or typeface; those come from the spans built for the
        // string.
        val basePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        val size = textStyle.font.fontDescriptor.size

        // Paint letter spacing is a fraction of the font size, so the pixel spacing is divided by
        // the size. Example: 3 pixels over size 15 gives 0.2.
        fun getLetterSpacingFactorCompat(Value: Double): Double {
            val letterSpacingPx: Double = calculator.scaler.dpToPixels(Value)
            val letterSpacingFactor: Double = letterSpacingPx / size
            return letterSpacingFactor
        }

        val letterSpacing = textStyle.letterSpacing?.let { evaluateNode(evaluationContext, it)?.forceAsDouble() }
        val letterSpacingFactor = letterSpacing?.let { getLetterSpacingFactorCompat(it) } ?: 0.0
        basePaint.letterSpacing = letterSpacingFactor.toFloat()

        // ALIGN_NORMAL and ALIGN_OPPOSITE follow the text direction, which is set to first-strong
        // with left-to-right as default.
        val alignment = when (textStyle.alignment.side) {
            TextSide.LEFT -> Layout.Alignment.ALIGN_NORMAL
            TextSide.RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
            TextSide.CENTER -> Layout.Alignment.ALIGN_CENTER
        }

        // The builder and the older constructor take spacing in opposite order: the builder wants
        // the addition first, the constructor the multiplier first. Only the builder path sets
        // break strategy and hyphenation.
        val styledText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val direction = TextDirectionHeuristics.FIRSTSTRONG_LTR

            // The layout width is converted from dp to pixels and truncated to whole pixels.
            StaticLayout.Builder.obtain(
                string, 0,
                string.length,
                basePaint,
                calculator.scaler.dpToPixels(layoutWidth).toInt()
            )
                .setLineSpacing(lineSpacing.toFloat(), lineHeightMultiplier.toFloat())
                .setBreakStrategy(LineBreaker.BREAK_STRATEGY_HIGH_QUALITY)
                .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL)
                .setTextDirection(direction)
                .setAlignment(alignment)
                .setIncludePad(true)
                .setMaxLines(Int.MAX_VALUE)
                .apply {
                    // Justification and fallback line spacing are set only on the API levels that
                    // have these calls.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        setJustificationMode(LineBreaker.JUSTIFICATION_MODE_NONE)
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        setUseLineSpacingFromFallbacks(true)
                    }
                }
                .build()
        } else {
            @Suppress("DEPRECATION")
            StaticLayout(
                string,
                basePaint,
                calculator.scaler.dpToPixels(layoutWidth).toInt(),
                alignment,
                lineHeightMultiplier.toFloat(),
                lineSpacing.toFloat(),
                true
            )
        }

        // Evaluate height
        val height = node.height?.let { evaluateNode(evaluationContext, it)?.forceAsRounded(calculator) }
        // An explicit height wins. Otherwise the laid-out pixel height is scaled back and rounded,
        // and the style's extra height is added afterwards without rounding.
        val calculatedHeight = height
                ?: ((calculator.rounder(calculator.scaler.scalePixels(styledText.height.toDouble())))
                    + (textStyle.extraHeight?.let { evaluateNode(evaluationContext, it)?.forceAsDouble() }
                    ?: 0.0))

        // Without a width, this is the single-line width plus one pixel, scaled back. Taking the
        // minimum with the layout width below keeps wrapped text within it. Example: a desired 120
        // against a layout of 283 gives 120.
        val desiredWidth = width ?: calculator.scaler.scalePixels((
                Layout.getDesiredWidth(string, basePaint) + 1).toDouble())
        val calculatedWidth = calculator.rounder(
            min(desiredWidth, calculator.scaler.scalePixels(styledText.width.toDouble())))

        // Build the text display item and register it by id
        return DisplayItem.Text(
            backgroundColor = backgroundColor ?: DisplayColorVariants.clear,
            id = node.id,
            firstBaseline = node.firstBaseline,
            fontDescriptor = textStyle.font.fontDescriptor,
            foregroundColor = textStyle.color,
            letterSpacing =  letterSpacingFactor,
            lineHeightMultiplier = lineHeightMultiplier,
            lineSpacing = lineSpacing,
            midY = node.midY,
            padding = padding,
            positionSwitch = node.positionSwitch,
            size = Size(calculatedWidth, calculatedHeight),
            tapTarget = node.tapTarget?.let { evaluateNode(evaluationContext, it) },
            spannableString = string,
            textFirstBaseline = -textStyle.font.metrics.ascent.toDouble(),
            textLastBaseline = calculatedHeight - textStyle.font.metrics.descent,
            x = node.x,
            y = node.y).also {
                // Stored under its id after the children of a concatenation were stored under
                // theirs.
                it.id?.let { id -> namespace[id] = it }
            }

    }


    // Evaluate an expression tree node
    private fun evaluateNode(context: EvaluationContext, expression: ExpressionTreeNode): Any? {
        return evaluate(expression, context)
    }

    // Convert an evaluated value to a double and round it with the calculator's rounder
    private fun Any.forceAsRounded(calculator: SizeCalculator): Double {
        // Applies the same rounding as the calculator so text sizes line up with boxes.
        return calculator.rounder(forceAsDouble())
    }
}
