/*
 * Sizes feed items for display. For each item it builds a "self" map and lays it over the shared
 * standard names. It then asks the layout selector for a layout and walks that layout tree
 * recursively, turning each node into a display item with evaluated colors, paddings and sizes.
 * displayItem dispatches on the node kind, and stylingItem recurses into its children with the
 * room left inside its padding. Text nodes go to ThrowingTextItemFunction, which calls back into
 * spannableString, joinedText, edgeInsets and the evaluate helpers. Every item with an id is
 * written into the namespace under that id, so expressions evaluated after it can refer to it.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.AlignmentSpan
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import fi.selbenix.ads.interfaces.Clock
import fi.selbenix.common.unsafeCast
import fi.selbenix.common.appconfig.n3k.ColorVariants
import fi.selbenix.common.appconfig.n3k.ElementPadding
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.appconfig.n3k.LayoutNode
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.ParsedPadding
import fi.selbenix.common.appconfig.n3k.RectangleNode
import fi.selbenix.common.appconfig.n3k.StylingContentNode
import fi.selbenix.common.appconfig.n3k.TextNode
import fi.selbenix.common.appconfig.n3k.TextNodeJoin
import fi.selbenix.common.appconfig.n3k.TextStyle
import fi.selbenix.maggio.library.n3k.functions.ColorFunctionsKt
import fi.selbenix.maggio.library.news.NewsArticleDateFormatting
import fi.selbenix.maggio.library.ui.view.styles.CustomClickableSpan
import java.net.URL
import java.util.Calendar
import java.util.Date
import java.util.UUID
import kotlin.math.roundToInt

/**
 * A missing condition includes the node. A condition that throws is logged and excludes the node,
 * so one bad expression hides only its own node and not its siblings.
 */
@ExperimentalUnsignedTypes

internal fun evaluateIncludeIf(node: ExpressionTreeNode?, log: StylingLog, context: EvaluationContext): Boolean {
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
 * Checks hour, minute and second in the device's default time zone but not milliseconds. So
 * 00:00:00.500 still counts as date only, while 00:00:01 does not.
 */
internal fun isDateOnly(date: Date): Boolean {
        val cal = Calendar.getInstance()
        cal.time = date
        val hour = cal.get(Calendar.HOUR_OF_DAY) // Use .HOUR_OF_DAY for 0 - 23 format.
        val min = cal.get(Calendar.MINUTE)
        val sec = cal.get(Calendar.SECOND)
        return hour == 0 && min == 0 && sec == 0
    }

    /**
     * Does nothing unless the namespace's "self" entry is a mutable map. The cast to a
     * String-keyed map is unchecked, so the function must only put String keys into it.
     */
    @OptIn(ExperimentalUnsignedTypes::class)
    internal fun<NS : EvaluationNamespaceWritable> NS.modifySelfMap(function: (self: MutableMap<String, Any>) -> Unit) {
        val self = this["self"] as? MutableMap<*, *> ?: return
        function(self.unsafeCast())
    }

/**
 * Turns the layout chosen for each feed item into sized display items: expressions are evaluated,
 * texts are measured and images, rectangles and stylings get their sizes. Placement is left to
 * the column and placement calculators.
 */
class SizeCalculator(
    private val articleDateFormatter: NewsArticleDateFormatting,
    private val assetAccess: AssetAccess,
    private val clock: Clock,
    private val dateFormatters: DateFormatters,
    val layoutSpec: LayoutSpecification,
    val log: StylingLog,
    val scaler: ValueScaler,
    private val screenLayouter: ScreenLayouter,
    val typefaceMetrics: TypefaceMetrics,
    private val viewInfo: ViewInfo,
    private val savedArticles: SavedArticles,
) {
    /**
     * Made once from the screen layouter and applied to the paddings, widths and heights sized
     * here and in ThrowingTextItemFunction, so they all snap the same way.
     */
    val rounder: (Double) -> Double = screenLayouter.makeRounder()

    /**
     * The context shares its parts and has an empty namespace; makeContext lays each call's
     * namespace over it, so the fonts, scaler and formatters are not rebuilt per evaluation.
     */
    private val baseContext = DefaultContext(
        assetAccess, dateFormatters, Fonts.make(layoutSpec), scaler, EmptyNamespace.INSTANCE, typefaceMetrics
    )

    /**
     * Built on first use and then reused for every item. The map on the right overrides standard
     * names with the same key. "now" is read from the clock only once, so every item sized by this
     * calculator sees the same current date.
     */
    private val commonNames: Map<String, Any?> by lazy {
        makeStandardNames(
            assetAccess, dateFormatters, Fonts.make(layoutSpec), log, layoutSpec, scaler, screenLayouter,
            typefaceMetrics, screenLayouter.backgroundColor
        ) + mapOf(savedArticles.name to savedArticles, "now" to clock.currentDate)
    }

    /**
     * Lazy so that it is only built once items are actually sized; it gets its own context maker
     * over the same base context.
     */
    private val layoutSelector by lazy {
        LayoutSelector(layoutSpec, log, LayoutSelectorContextMaker(baseContext), screenLayouter)
    }

    /**
     * Lays the given namespace over the base context. Callers make a context from whichever
     * namespace is current at that step, for example the one that has a node's bindings.
     */
    fun makeContext(namespace: EvaluationNamespace): EvaluationContext = baseContext.withOverlayNamespace(namespace)

    /** One sized item per feed item that has a layout; ignored items and items without one are left out. */
    fun displayItems(itemInfos: List<ItemInfo>, layoutModifiers: StylingLayoutModifiers): List<SizedItem> =
        itemInfos.mapNotNull { itemInfo ->
            val self = mutableMapOf<String, Any?>("root" to screenLayouter)
            // The self map is created anew for each item, so values one item writes into it (image
            // sizes, ids) never reach the next item.
            self["assetPackImages"] = EvaluationNamespaceAssetImageLoader(assetAccess, scaler)
            // Only articles get a request ID, the article's UUID. sizedItem passes it to
            // stylingItem, which looks up a forced height with it.
            val requestID = when (itemInfo) {
                is ItemInfo.Article -> {
                    self["article"] = EvaluationNamespaceArticleWrapper(itemInfo.info.article)
                    self["articleInfo"] = itemInfo.info
                    self["formattedDate"] = articleDateFormatter.formatDate(itemInfo.info.article)
                    // Each branch pushes one log context so warnings name the item. The finally
                    // block below pops it again, including when sizing throws.
                    log.addContext(mapOf("title" to (itemInfo.info.article.title ?: "(no title)")))
                    itemInfo.info.article.uuid()
                }
                is ItemInfo.Title -> {
                    self["titleInfo"] = itemInfo.info
                    log.addContext(mapOf("title" to itemInfo.info.title))
                    null
                }
                is ItemInfo.BannerAd -> {
                    log.addContext(mapOf("bannerAd" to itemInfo.info.bannerAd.id))
                    null
                }
            }
            // The common names are the read-only constants and self is a local value. The local
            // map holds the same self map object, so modifySelfMap and the writes above reach it.
            val namespace = SplitNamespace(MapNamespace(commonNames), mapOf("self" to self))
            // A failure on one item is logged and drops only that item; the remaining items are
            // still sized.
            try {
                when (val selected = layoutSelector.layout(itemInfo, namespace)) {
                    is SelectedLayout.Layout -> sizedItem(itemInfo, selected.itemLayout.content, requestID, layoutModifiers, namespace)
                    // An ignored item is dropped without a warning, unlike a missing layout.
                    SelectedLayout.Ignore -> null
                    SelectedLayout.NotFound -> {
                        log.warn("No layout found for item")
                        null
                    }
                }
            } catch (e: Exception) {
                log.warn("Failed to size item", e)
                null
            } finally {
                // Pops the context pushed in the branch above on every path out of the try.
                log.popContext()
            }
        }

    private fun sizedItem(
        itemInfo: ItemInfo,
        layout: StylingContentNode,
        requestID: UUID?,
        layoutModifiers: StylingLayoutModifiers,
        namespace: SplitNamespace,
    ): SizedItem? {
        // A missing or non-numeric span gives 0. A fractional span is truncated, so 2.7 becomes 2.
        // The span picks the available width from the screen layouter.
        val columnSpan = evaluate(layout.columnSpan, makeContext(namespace))?.asDouble()?.toInt() ?: 0
        // The top-level box gets no available height, so its children stay unconstrained in height
        // unless the layout or a forced height sets one. This is the only call that passes a
        // request ID.
        val displayItem = stylingItem(
            layout, itemInfo, null, screenLayouter.availableWidth(columnSpan), requestID, columnSpan,
            layoutModifiers, namespace
        ) ?: return null
        return when (itemInfo) {
            is ItemInfo.Article -> SizedItem.Article(ArticleItem(itemInfo.info, displayItem))
            is ItemInfo.Title -> SizedItem.Title(TitleItem(itemInfo.info, displayItem))
            is ItemInfo.BannerAd -> SizedItem.BannerAd(BannerAdItem(itemInfo.info, displayItem))
        }
    }

    /** The display items of one layout node; a container's children stand in its place. */
    fun displayItem(
        layout: LayoutNode,
        itemInfo: ItemInfo,
        availableHeight: Double?,
        availableWidth: Double,
        columnSpan: Int,
        layoutModifiers: StylingLayoutModifiers,
        namespace: SplitNamespace,
    ): List<DisplayItem> {
        // Used only by the fragment and foreach stylings; the other branches make their own
        // contexts.
        val context = makeContext(namespace)
        return when (layout) {
            is LayoutNode.Fragment -> listOfNotNull(
                FragmentItemStyling(
                    layout.node, this, itemInfo, availableHeight, availableWidth, columnSpan, layoutModifiers, namespace
                )(context)
            )
            is LayoutNode.ForEach -> listOfNotNull(
                ForEachItemStyling(layout.node, this, itemInfo, columnSpan, namespace, availableWidth, layoutModifiers)(context)
            )
            // A spacer has no size of its own here and needs no evaluation.
            LayoutNode.Spacer -> listOf(DisplayItem.Spacer)
            is LayoutNode.Text -> listOfNotNull(textItem(layout.node, itemInfo, availableHeight, availableWidth, namespace))
            is LayoutNode.Image -> listOfNotNull(imageItem(layout.node, itemInfo, availableHeight, availableWidth, layoutModifiers, namespace))
            is LayoutNode.Rectangle -> listOfNotNull(rectangleItem(layout.node, availableWidth, namespace))
            is LayoutNode.StylingContent -> listOfNotNull(
                stylingItem(layout.node, itemInfo, availableHeight, availableWidth, null, columnSpan, layoutModifiers, namespace)
            )
            is LayoutNode.ContainerContent -> layout.node.content.flatMap {
                // Children are flattened in order into the parent's list, all with the same width,
                // height and namespace, so a container adds no box of its own.
                displayItem(it, itemInfo, availableHeight, availableWidth, columnSpan, layoutModifiers, namespace)
            }
        }
    }

    /**
     * A box around its children. A forced height for the requested article wins over the layout's
     * own height; children get the width and height left inside the padding.
     */
    fun stylingItem(
        layout: StylingContentNode,
        itemInfo: ItemInfo,
        availableHeight: Double?,
        availableWidth: Double,
        requestID: UUID?,
        columnSpan: Int,
        layoutModifiers: StylingLayoutModifiers,
        namespace: SplitNamespace,
    ): DisplayItem.Styling? {
        // The condition and the bindings are both evaluated over the outer namespace, before this
        // node's bindings apply.
        if (!evaluateIncludeIf(layout.includeIf, log, makeContext(namespace))) return null
        val bindings = Bindings.tryWithSpecBindings(layout.bindings, log, makeContext(namespace))
        // Everything inside uses ns, the namespace with this node's bindings, so the children also
        // see them.
        return bindings.run(namespace) { ns ->
            ns.modifySelfMap { ImageSizeNamespace(availableHeight, availableWidth)(it.unsafeCast()) }
            // Padding is rounded with the rounder so that the inner sizes below come out on the
            // same grid as the box.
            val padding = layout.padding?.let { edgeInsets(it, ns) }?.rounded(rounder) ?: EdgeInsets.zero
            val width = layout.width?.let { optionalEvaluate(it, layout, "width", ns) }?.forceAsDouble()?.let(rounder)
            // A forced height for the request ID takes precedence over the layout's height. Only
            // the top-level call has a request ID.
            val height = requestID?.let { layoutModifiers.forcedHeight(it) }
                ?: layout.height?.let { optionalEvaluate(it, layout, "height", ns) }?.forceAsDouble()?.let(rounder)
            // Example: width 300 with a padding width of 32 leaves the children 268. Without a
            // width, the available width is used. A null height stays null, so the children get no
            // height limit.
            val innerWidth = (width ?: availableWidth) - padding.width
            val innerHeight = (height ?: availableHeight)?.minus(padding.height)
            // Children are sized before this box is built, so their ids are in the namespace
            // before this box's own id.
            val children = layout.content.content.flatMap {
                displayItem(it, itemInfo, innerHeight, innerWidth, columnSpan, layoutModifiers, ns)
            }
            // A shadow is kept only when its color evaluates to a color. Radius and both offsets
            // are then required, and a missing one throws out of stylingItem.
            val shadow = layout.shadow?.let { shadow ->
                val shadowColor = optionalEvaluate(shadow.color, layout, "shadow.color", ns)?.let(::color)
                shadowColor?.let {
                    DisplayShadow(
                        it,
                        requireEvaluate(shadow.radius, layout, "shadow.radius", ns).forceAsDouble(),
                        Size(
                            requireEvaluate(shadow.offsetX, layout, "shadow.offsetX", ns).forceAsDouble(),
                            requireEvaluate(shadow.offsetY, layout, "shadow.offsetY", ns).forceAsDouble(),
                        )
                    )
                }
            }
            // Every box built here gets linear vertical child layout. A box with an id is stored
            // in ns under that id once it is built.
            DisplayItem.Styling(
                anchor = layout.anchor?.let { optionalEvaluate(it, layout, "anchor", ns) } as? String,
                backgroundColor = layout.backgroundColor?.let { optionalEvaluate(it, layout, "backgroundColor", ns) }
                    ?.let(::color) ?: DisplayColorVariants.clear,
                bindings = layout.bindings,
                borderColor = layout.borderColor?.let { optionalEvaluate(it, layout, "borderColor", ns) }?.let(::color),
                borderWidth = layout.borderWidth?.let { optionalEvaluate(it, layout, "borderWidth", ns) }?.forceAsDouble(),
                childLayout = DisplayItem.Styling.ChildLayout.LinearVertical,
                cornerRadius = layout.cornerRadius?.let { optionalEvaluate(it, layout, "cornerRadius", ns) }?.forceAsDouble() ?: 0.0,
                children = children,
                columnSpan = columnSpan,
                float = layout.float,
                height = height,
                id = layout.id,
                listLayoutStyle = (itemInfo as? ItemInfo.Article)?.info?.article?.listLayoutStyleType,
                maxY = layout.maxY,
                minHeight = layout.minHeight,
                padding = padding,
                positionSwitch = layout.positionSwitch,
                scrollBackground = layout.scrollBackgroundColor?.let { optionalEvaluate(it, layout, "scrollBackgroundColor", ns) }
                    ?.let(::color),
                shadow = shadow,
                squeezeOrder = layout.squeezeOrder,
                tapTarget = layout.tapTarget?.let { optionalEvaluate(it, layout, "tapTarget", ns) },
                width = width,
                x = layout.x,
                y = layout.y,
            ).also { styling -> styling.id?.let { ns[it] = styling } }
        }
    }

    /** A text item, or null when the text is left out or cannot be built; failures are logged. */
    fun textItem(
        node: TextNode,
        itemInfo: ItemInfo,
        availableHeight: Double?,
        availableWidth: Double,
        namespace: SplitNamespace,
    ): DisplayItem.Text? =
        try {
            // Text items are built by ThrowingTextItemFunction, which may throw. Any exception is
            // caught here, so a bad text node only drops itself.
            ThrowingTextItemFunction(node, this, namespace, itemInfo, availableHeight, availableWidth)(makeContext(namespace))
        } catch (e: Exception) {
            log.warn("Failed to make text item", e, mapOf("id" to node.id))
            null
        }

    /**
     * The image named by the source, or else the fallback image. A fallback is a placeholder, and
     * is left out when the article's placeholders are to be omitted.
     */
    private fun imageItem(
        node: ImageNode,
        itemInfo: ItemInfo,
        availableHeight: Double?,
        availableWidth: Double,
        layoutModifiers: StylingLayoutModifiers,
        namespace: SplitNamespace,
    ): DisplayItem.Image? {
        val context = makeContext(namespace)
        // The image's own condition is checked before anything else is evaluated, so an excluded
        // image costs no source lookup.
        if (!evaluateIncludeIf(node.includeIf, log, context)) return null
        namespace.modifySelfMap { ImageSizeNamespace(availableHeight, availableWidth)(it.unsafeCast()) }
        // The source is tried first. A null, blank or unsupported value falls through to the
        // fallback image, and with neither the image is left out.
        val selection = imageContent(optionalEvaluate(node.source, node, "source", namespace))?.let { ImageSelectionInfo(it) }
            ?: node.fallbackImage?.let { imageContent(optionalEvaluate(it, node, "fallbackImage", namespace)) }
                ?.let { ImageSelectionInfo(it, isFallback = true) }
            ?: return null
        val article = (itemInfo as? ItemInfo.Article)?.info?.article
        // Only fallback images of articles can be omitted; an image from the source is kept either
        // way.
        if (selection.isFallback && article != null && layoutModifiers.shouldOmitPlaceholder(article.uuid())) {
            return null
        }
        val padding = node.padding?.let { edgeInsets(it, namespace) }?.rounded(rounder) ?: EdgeInsets.zero
        // Without a width the image takes the whole available width.
        val width = node.width?.let { optionalEvaluate(it, node, "width", namespace) }?.forceAsDouble() ?: availableWidth
        val drawable = (selection.imageContent as? DisplayItem.Image.ImageContent.Image)?.image
        // Order: explicit height, then the drawable's aspect ratio at this width, then the
        // available height, then the width itself for a square. Example: a 200×100 drawable at
        // width 300 gives 150. URL content and drawables with zero intrinsic width skip the ratio.
        val height = node.height?.let { optionalEvaluate(it, node, "height", namespace) }?.forceAsDouble()
            ?: drawable?.takeIf { it.intrinsicWidth > 0 }?.let { width * it.intrinsicHeight / it.intrinsicWidth }
            ?: availableHeight ?: width
        // Width and height are rounded only here, after the aspect ratio is applied, so the ratio
        // uses the unrounded width.
        return DisplayItem.Image(
            backgroundColor = node.backgroundColor?.let { optionalEvaluate(it, node, "backgroundColor", namespace) }
                ?.let(::color) ?: DisplayColorVariants.clear,
            content = selection.imageContent,
            id = node.id,
            midY = node.midY,
            mode = node.mode ?: ImageNode.Mode.FILL,
            imageCrop = node.imageCrop ?: ImageNode.Crop.NONE,
            padding = padding,
            positionSwitch = node.positionSwitch,
            size = Size(rounder(width), rounder(height)),
            sizeParameters = node.sizeParameters ?: ImageNode.SizeParameters.SCREEN,
            tapTarget = node.tapTarget?.let { optionalEvaluate(it, node, "tapTarget", namespace) },
            x = node.x,
            y = node.y,
        ).also { image -> image.id?.let { namespace[it] = image } }
    }

    /**
     * A non-blank string is parsed as a URL, and a malformed one throws from the URL constructor.
     * A wrapped drawable is unwrapped, and every other type gives no content.
     */
    private fun imageContent(value: Any?): DisplayItem.Image.ImageContent? =
        when (value) {
            is String -> value.takeIf { it.isNotBlank() }?.let { DisplayItem.Image.ImageContent.URL(URL(it)) }
            is URL -> DisplayItem.Image.ImageContent.URL(value)
            is EvaluationNamespaceDrawableWrapper -> DisplayItem.Image.ImageContent.Image(value.drawable)
            is Drawable -> DisplayItem.Image.ImageContent.Image(value)
            else -> null
        }

    private fun rectangleItem(node: RectangleNode, availableWidth: Double, namespace: SplitNamespace): DisplayItem.Rectangle? {
        // Unlike text and images, a rectangle takes no available height: its height must come from
        // the node.
        if (!evaluateIncludeIf(node.includeIf, log, makeContext(namespace))) return null
        val width = node.width?.let { optionalEvaluate(it, node, "width", namespace) }?.forceAsDouble() ?: availableWidth
        // A missing height throws MissingValue after a logged warning.
        val height = requireEvaluate(node.height, node, "height", namespace).forceAsDouble()
        val gradient = node.gradient
        // A gradient takes precedence, and the node's background color is then never evaluated.
        val background = if (gradient != null) {
            DisplayItem.Rectangle.Background.Gradient(
                DisplayGradient(
                    LayoutPoint.fromGradientPoint(gradient.startPoint),
                    LayoutPoint.fromGradientPoint(gradient.endPoint),
                    DisplayGradientType.fromGradientKind(gradient.kind),
                    gradient.colors.map { stop -> gradientColor(stop.color) },
                    gradient.colors.map { it.position },
                )
            )
        } else {
            DisplayItem.Rectangle.Background.Color(
                node.backgroundColor?.let { optionalEvaluate(it, node, "backgroundColor", namespace) }?.let(::color)
                    ?: DisplayColorVariants.clear
            )
        }
        // Width and height are rounded the same way as images so that boxes align.
        return DisplayItem.Rectangle(
            background, node.id, node.midY, node.positionSwitch, Size(rounder(width), rounder(height)),
            node.tapTarget?.let { optionalEvaluate(it, node, "tapTarget", namespace) }, node.x, node.y,
        )
    }

    /** A gradient stop's colors: the light color, then optionally the dark one, as hex strings. */
    private fun gradientColor(colors: List<String>): DisplayColorVariants {
        // Strips one leading # before parsing. A value that does not parse throws
        // InvalidColorException instead of giving no color.
        fun parse(value: String): Int = ColorParseKt.parseColor(value.removePrefix("#"))?.asColorInt
            ?: throw InvalidColorException(value)
        // An empty list throws from first().
        val light = parse(colors.first())
        // With no dark color, the light one is used for both modes.
        return DisplayColorVariants(light, colors.getOrNull(1)?.let(::parse) ?: light)
    }

    /**
     * Fixed values are scaled from their unit. Expression values are used as evaluated without
     * scaling, and a missing one throws.
     */
    fun edgeInsets(padding: ElementPadding, namespace: SplitNamespace): EdgeInsets {
        fun value(parsed: ParsedPadding): Double = when (parsed) {
            is ParsedPadding.Value -> scaler.scale(parsed.amount, parsed.unit)
            is ParsedPadding.Expression -> requireEvaluate(parsed.expr, padding, "padding", namespace).forceAsDouble()
        }
        // EdgeInsets takes top, left, bottom, right in that order, which differs from the order
        // the padding fields are listed in.
        return when (padding) {
            is ElementPadding.Single -> EdgeInsets.uniform(value(padding.padding))
            is ElementPadding.Directional -> EdgeInsets.directional(value(padding.horizontal), value(padding.vertical))
            is ElementPadding.AllSides ->
                EdgeInsets(value(padding.top), value(padding.left), value(padding.bottom), value(padding.right))
        }
    }

    /** A color value in any of the forms expressions give; anything else is no color. */
    fun color(value: Any): DisplayColorVariants? =
        when (value) {
            is DisplayColorVariants -> value
            is ColorVariants -> DisplayColorVariants.specColors(value)
            else -> ColorFunctionsKt.colorFromAny(value)?.let { DisplayColorVariants.single(it.asColorInt) }
        }

    /**
     * A null result is logged and turned into MissingValue. An exception thrown by evaluate itself
     * propagates without this warning.
     */
    fun requireEvaluate(expression: ExpressionTreeNode, node: Any, field: String, namespace: SplitNamespace): Any =
        evaluate(expression, makeContext(namespace)) ?: run {
            log.warn("Missing required value", null, mapOf("field" to field, "node" to node))
            throw EvaluationError.MissingValue(expression)
        }

    /** Gives null both for a null value and for a failed evaluation, which is logged. */
    fun optionalEvaluate(expression: ExpressionTreeNode, node: Any, field: String, namespace: SplitNamespace): Any? =
        try {
            // Any exception from evaluating one field is logged with the field name and treated as
            // no value, so the field falls back to its default.
            evaluate(expression, makeContext(namespace))
        } catch (e: Exception) {
            log.warn("Failed to evaluate $field", e, mapOf("expression" to expression, "node" to node))
            null
        }

    /**
     * The node's source as styled text. A date is formatted by the node's date format, or as the
     * article's date line when the node names no format.
     */
    fun spannableString(
        node: TextNode,
        context: EvaluationContext,
        namespace: SplitNamespace,
        textStyle: DisplayTextStyle?,
    ): SpannableString? {
        val source = node.source ?: return null
        // Whole doubles lose the fraction, so 3.0 shows as 3 while 3.5 stays 3.5. A date whose
        // time is midnight is formatted as date only. If the article info in self is not there
        // either, the text is left out.
        val text = when (val value = evaluate(source, context)) {
            null -> return null
            is String -> value
            is Date -> node.format?.let { dateFormatters.formatDate(value, isDateOnly(value), it, context) }
                ?: ((namespace["self"] as? Map<*, *>)?.get("articleInfo") as? ArticleInfo)
                    ?.let { articleDateFormatter.formatDate(it.article) }
                ?: return null
            is Double -> if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
            else -> value.toString()
        }
        // A style passed in wins; otherwise the node's own style is evaluated, and with neither
        // there is no text.
        val style = textStyle ?: textStyle(node, context) ?: return null
        // A link that does not evaluate to a string is ignored.
        val link = node.link?.let { evaluate(it, context) as? String }
        return styled(text, style, link)
    }

    /**
     * The join's source list, each element written with the join's text nodes and the elements
     * separated by the separator in the given style. Each element is bound as foreachItem, with
     * foreachIndex and foreachCount, as in a foreach node.
     */
    fun joinedText(join: TextNodeJoin, textStyle: DisplayTextStyle, namespace: SplitNamespace): SpannableString? {
        val context = makeContext(namespace)
        // A source that is not a list gives no text at all, while an empty list gives empty text.
        val elements = evaluate(join.source, context) as? List<*> ?: return null
        // A null separator becomes empty, and then no separators are added.
        val separator = evaluate(join.separator, context)?.toString() ?: ""
        val builder = SpannableStringBuilder()
        // The separator goes before every element but the first. Example: [a, b, c] with ", "
        // gives "a, b, c".
        elements.forEachIndexed { index, element ->
            if (index > 0 && separator.isNotEmpty()) builder.append(styled(separator, textStyle, null))
            // foreachCount is the full list size, for example 3 for every element of a
            // three-element list.
            val names = mapOf("foreachIndex" to index, "foreachItem" to element, "foreachCount" to elements.size)
            // Each element gets a fresh SplitNamespace over the caller's, so its names are local
            // to that element. The element texts use their own styles, since null is passed as the
            // style.
            Bindings.makeWithNames(names, context).run(SplitNamespace(namespace, emptyMap())) { ns ->
                join.each.forEach { each ->
                    spannableString(each, makeContext(ns), ns, null)?.let { builder.append(it) }
                }
            }
        }
        // Copies the builder's text and spans into a fixed SpannableString.
        return SpannableString(builder)
    }

    /**
     * Accepts the three style forms expressions can give; anything else yields no style.
     */
    private fun textStyle(node: TextNode, context: EvaluationContext): DisplayTextStyle? =
        when (val value = evaluate(node.textStyle, context)) {
            is EvaluationNamespaceTextStyleWrapper -> value.textStyle
            is DisplayTextStyle -> value
            is TextStyle -> DisplayTextStyle.make(value, log, typefaceMetrics, context)
            else -> null
        }

    /** The whole text gets the style's font, size, color and alignment, and the link if one is given. */
    private fun styled(text: String, style: DisplayTextStyle, link: String?): SpannableString {
        val string = SpannableString(text)
        val end = text.length
        // With inclusive-exclusive spans, text inserted at the start takes the style and text
        // appended at the end does not.
        val flags = Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        val font = style.font.fontDescriptor
        // Font sizes are in dp and converted to whole pixels, e.g. 15 dp at a factor of 2 becomes
        // 30 px.
        string.setSpan(AbsoluteSizeSpan(scaler.dpToPixels(font.size).roundToInt()), 0, end, flags)
        string.setSpan(TypefaceSpan(font.typeface), 0, end, flags)
        // The color is picked for the view's current color mode when the string is built.
        string.setSpan(ForegroundColorSpan(style.color.color(viewInfo.colorMode)), 0, end, flags)
        string.setSpan(AlignmentSpan.Standard(style.alignment.layoutAlignment), 0, end, flags)
        if (link != null) {
            // The clickable span covers the whole text.
            string.setSpan(CustomClickableSpan(link), 0, end, flags)
        }
        return string
    }

    /**
     * Takes the same arguments in the same order as the constructor.
     */
    companion object {
        fun make(
            articleDateFormatter: NewsArticleDateFormatting,
            assetAccess: AssetAccess,
            clock: Clock,
            dateFormatters: DateFormatters,
            layoutSpec: LayoutSpecification,
            log: StylingLog,
            scaler: ValueScaler,
            screenLayouter: ScreenLayouter,
            typefaceMetrics: TypefaceMetrics,
            viewInfo: ViewInfo,
            savedArticles: SavedArticles,
        ): SizeCalculator = SizeCalculator(
            articleDateFormatter, assetAccess, clock, dateFormatters, layoutSpec, log, scaler, screenLayouter,
            typefaceMetrics, viewInfo, savedArticles
        )
    }
}
