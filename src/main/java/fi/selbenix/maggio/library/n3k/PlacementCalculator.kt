/*
 * Turns sized article, title and banner-ad items into positioned frames grouped into rows. The
 * public position builds each item's namespace from shared standard names plus a writable per-item
 * dictionary, picks a start point from row, column or carousel state, and passes the display tree
 * to the internal position. Leaves take x and y from explicit expressions, the first matching
 * positionSwitch entry, or the incoming point. Styling containers stack children or flow them into
 * centred rows, then squeeze, stretch or pin themselves. Positioned items with ids are written
 * back to the namespace for later expressions.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.DebugUtils
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import kotlin.math.max

/**
 * Recursively records every display item that has an id under that id, so the name resolves during
 * evaluation; a Styling is stored before its children, so a child with the same id overwrites it,
 * and Spacers are never recorded.
 */
internal fun addDisplayItems(item: DisplayItem, map: MutableMap<String, Any>) {
    when (item) {
        is DisplayItem.Image -> item.id?.let { id -> map[id] = item }
        is DisplayItem.Rectangle -> item.id?.let { id -> map[id] = item }
        is DisplayItem.Styling -> {
            item.id?.let { id -> map[id] = item }
            item.children.forEach { c -> addDisplayItems(c, map) }
        }
        is DisplayItem.Text -> item.id?.let { id -> map[id] = item }
        is DisplayItem.Spacer -> {}
    }
}

/**
 * Passes the backing map of the "self" entry to fn; if "self" is missing or is not a
 * MutableMapNamespace, fn is not called at all.
 */
internal fun <NS : EvaluationNamespaceWritable> NS.modifySelf(fn: (MutableMap<String, Any>) -> Unit) {
    fn(((this.get("self") as? MutableMapNamespace) ?: return).values)
}

/**
 * Depth-first search for the first squeezable item (text, image or rectangle) whose nodeId equals
 * id; any item that does not match is searched through its children, and null comes back when
 * nothing matches.
 */
internal fun squeezableItem(id: String, itemList: List<PositionedItem>): PositionedItem? {
    for (item in itemList) {
        if (item.isSqueezable && item.nodeId == id) {
            return item
        } else {
            val candidate = squeezableItem(id, item.children)
            if (candidate != null) {
                return candidate
            }
        }
    }
    return null
}

/**
 * Publishes a leaf's size, its default position and the translate helpers built from its parent's
 * article offset into "self", where its position expressions can read them.
 */
internal fun <NS : EvaluationNamespaceWritable> NS.addToSelf(
    size: Size,
    origin: LayoutPoint,
    parentInArticle: LayoutPoint,
) {
    modifySelf { selfns ->
        selfns["height"] = size.height
        selfns["width"] = size.width
        selfns["defaultX"] = origin.x
        selfns["defaultY"] = origin.y
        selfns["translateX"] = TranslateKt.makeTranslateX(parentInArticle)
        selfns["translateY"] = TranslateKt.makeTranslateY(parentInArticle)
    }
}

/**
 * Holds the services for building namespaces and evaluating expressions; makeContext wraps a
 * namespace for each evaluation, and rounder is applied to every coordinate computed from an
 * expression.
 */
class PlacementCalculator(
    val assetAccess: AssetAccess,
    val dateFormatters: DateFormatters,
    val layoutSpec: LayoutSpecification,
    val log: StylingLog,
    val makeContext: (ns: EvaluationNamespace) -> EvaluationContext,
    val rounder: (Double) -> Double,
    val scaler: ValueScaler,
    val screenLayouter: ScreenLayouter,
    val typefaceMetrics: TypefaceMetrics
) {
    /**
     * Returns rows of positioned items: an item with startsNewRow opens a new row, others join the
     * last row, and point carries the cursor from one item to the next.
     */
    fun position(items: List<ColumnPositionedItem>): List<List<ListPositionedItem>> {
        var point = screenLayouter.origin.toMutablePoint()
        val positionedList = mutableListOf<MutableList<ListPositionedItem>>()
        val fonts = Fonts.make(layoutSpec)
        val commonNamespace = makeStandardNames(
            assetAccess, dateFormatters, fonts, log, layoutSpec, scaler, screenLayouter, typefaceMetrics, screenLayouter.backgroundColor
        )
        // Bottom edges of the items in the current row; the next row starts at the largest of
        // them.
        val rowYs = mutableListOf<Double>()
        // Shared by reference with each item's "previous" entry, so an item can read the
        // dictionaries of the items processed before it.
        val previousDictionaries = mutableListOf<Map<String, Any?>>()
        for (item in items) {
            // No height limits on the first pass; positionStyling adds them only when it squeezes.
            val maxHeights = mapOf<String, Double>()
            // Builds a log context and the writable per-item dictionaries; the contents of "self"
            // differ by kind, and every kind exposes root and previous.
            val (itemContext, nsdicts) = when (val positionedItem = item.item) {
                is SizedItem.Article -> {
                    // An article without a title shows as "(no title)" in the log context.
                    val context = mapOf("title" to (positionedItem.item.articleInfo.article.title ?: "(no title)"), "guid" to positionedItem.item.articleId)
                    val nsdicts = mutableMapOf<String, Any>(
                        "self" to MutableMapNamespace(mutableMapOf<String, Any>(
                            "root" to screenLayouter,
                            "article" to EvaluationNamespaceArticleWrapper(
                                positionedItem.item.articleInfo.article
                            ),
                            "articleInfo" to positionedItem.item.articleInfo,
                            "assetPackImages" to EvaluationNamespaceAssetImageLoader(assetAccess, scaler),
                            "previous" to EvaluationNamespaceCollectionWrapper(
                                previousDictionaries
                            )
                        ))
                    )
                    Pair(context, nsdicts)
                }
                is SizedItem.Title -> {
                    val context = mapOf("title" to positionedItem.item.titleInfo.title, "type" to positionedItem.item.titleInfo.type.toString())
                    val nsdicts = mutableMapOf<String, Any>(
                        "self" to MutableMapNamespace(mutableMapOf<String, Any>(
                            "root" to screenLayouter,
                            "titleInfo" to positionedItem.item.titleInfo,
                            "assetPackImages" to EvaluationNamespaceAssetImageLoader(assetAccess, scaler),
                            "previous" to previousDictionaries
                        ))
                    )
                    Pair(context, nsdicts)
                }
                is SizedItem.BannerAd -> {
                    // Banner ads add no log context and expose only root and previous in "self".
                    val context = mapOf<String, String>()
                    val nsdicts = mutableMapOf<String, Any>(
                        "self" to MutableMapNamespace(mutableMapOf<String, Any>(
                            "root" to screenLayouter,
                            "previous" to previousDictionaries
                        ))
                    )
                    Pair(context, nsdicts)
                }
            }
            // Paired with popContext in the finally block, so the log context stays balanced even
            // when positioning throws or the item is skipped.
            log.addContext(itemContext)
            // Seeds the item dictionary with each identified display item so its id resolves
            // during evaluation.
            addDisplayItems(item.displayItem, nsdicts)
            // Combines the shared standard names with this item's own dictionaries.
            val namespace = SplitNamespace(MapNamespace(commonNamespace), nsdicts)
            try {
                if (item.startsNewRow) {
                    // For the first row rowYs is empty, so y resets to the layouter origin; a
                    // previous row with bottoms 180 and 240 starts the next row at 240.
                    point.y = rowYs.maxOrNull() ?: screenLayouter.origin.y
                    rowYs.clear()
                }
                // Carousel items flow sideways: the first in a group starts at column 0, and each
                // following one starts at the right edge of the last item in the last row.
                if (item.isInsideCarousel) {
                    if (item.isFirstInGroup) {
                        point.x = screenLayouter.originX(0)
                    } else {
                        val lastPositionedItem = positionedList.lastOrNull()?.lastOrNull()
                        if (lastPositionedItem == null) {
                            log.error("isFirstInGroup was false but no previous positioned article found")
                            if (RAssert.hardAssertionsEnabled) {
                                throw AssertionError("Assertion failure!")
                            }
                            Log.error { "Assertion failure!" }
                            DebugUtils.printStackTrace(2)
                            // Skips the item without positioning it; the finally block still
                            // records its dictionaries and pops the log context.
                            continue
                        }
                        point.x = lastPositionedItem.positionedItem.frame.maxX
                    }
                } else {
                    // Items outside a carousel start at their column's origin x.
                    point.x = screenLayouter.originX(item.column)
                }
                // Zero is passed as the top-level item's offset within its article, and point
                // doubles as the article origin for nested containers.
                val origin = LayoutPoint.zero
                val positionedItem = position(
                    item.displayItem,
                    point,
                    origin,
                    point,
                    maxHeights,
                    namespace
                )
                // Wraps the frame in the list type matching the input item's kind.
                val listItem = when (val positionedItemInput = item.item) {
                    is SizedItem.Article -> {
                        ListPositionedItem.Article(PositionedArticle(positionedItemInput.item, positionedItem, item.startsNewRow))
                    }
                    is SizedItem.Title -> {
                        ListPositionedItem.SectionTitle(PositionedSectionTitle(positionedItemInput.item, positionedItem))
                    }
                    is SizedItem.BannerAd -> {
                        ListPositionedItem.BannerAd(PositionedBannerAd(positionedItemInput.item, positionedItem))
                    }
                }
                if (item.startsNewRow) {
                    positionedList.add(mutableListOf(listItem))
                } else {
                    // If no row exists yet, lastOrNull is null and the item is not added to any
                    // row.
                    positionedList.lastOrNull()?.add(listItem)
                }
                // Reached only for items that were positioned, so skipped items do not affect
                // where the next row starts.
                rowYs.add(positionedItem.frame.maxY)
            } finally {
                // A shallow copy is recorded for every processed item, including skipped or failed
                // ones, so previous holds one entry per item in input order.
                previousDictionaries.add(nsdicts.toMutableMap())
                log.popContext()
            }
        }

        return positionedList
    }

    /**
     * Dispatches by display item kind; a Spacer gets a zero-sized frame at the origin and only
     * matters later, when positionStyling distributes extra height at spacer positions.
     */
    internal fun position(
        item: DisplayItem, point: LayoutPoint, topLeft: LayoutPoint, parentInArticle: LayoutPoint, maxHeights: Map<String, Double>, namespace: SplitNamespace
    ): PositionedItem {
        return when (item) {
            is DisplayItem.Image -> positionImage(item, point, topLeft, namespace)
            is DisplayItem.Text -> positionText(item, point, topLeft, namespace)
            is DisplayItem.Rectangle -> positionRect(item, point, topLeft, namespace)
            is DisplayItem.Styling -> positionStyling(item, point, topLeft, parentInArticle, maxHeights, namespace)
            DisplayItem.Spacer -> PositionedItem(LayoutRect.zero, LayoutPoint.zero, item, emptyList())
        }
    }

    /**
     * X comes from the explicit x, else the matched positionSwitch x, else point.x; y prefers an
     * explicit midY, then a conditional midY, then explicit y, then conditional y, then point.y.
     */
    private fun positionImage(image: DisplayItem.Image, point: LayoutPoint, topLeft: LayoutPoint, namespace: SplitNamespace): PositionedItem {
        // Value expressions are evaluated against this copy, which has the image's size and
        // defaults in "self"; conditions use the unmodified namespace.
        val selfNamespace = namespace.copy()
        selfNamespace.addToSelf(image.size, point, topLeft)
        val context = makeContext(namespace)
        var conditionalCalculatedX: Double? = null
        var conditionalCalculatedY: Double? = null
        var conditionalCalculatedFromMidY: Double? = null
        try {
            // Only the first entry whose condition is true is used.
            val conditionalPosition = image.positionSwitch?.firstOrNull {
                evaluateConditional(it.condition, context)
            }
            if (conditionalPosition != null) {
                conditionalCalculatedX = conditionalPosition.x?.let {
                    positionImageValue(image, selfNamespace, it)
                }
                conditionalCalculatedY = conditionalPosition.y?.let {
                    positionImageValue(image, selfNamespace, it)
                }
                conditionalCalculatedFromMidY = conditionalPosition.midY?.let {
                    // A midY becomes a top edge by subtracting half the height: midY 100 with
                    // height 40 gives y 80.
                    positionImageValue(image, selfNamespace, it)?.minus(image.size.height / 2.0)
                }
            }
        } catch (e: Throwable) {
            // A failure while evaluating conditions is logged as a warning and leaves any
            // conditional value not yet set as null, so the fallbacks apply.
            log.warn("Failed to evaluate conditional position", e)
        }
        // An explicit x that fails to evaluate gives null, which falls back to the conditional
        // value and then to point.x.
        val calculatedX = image.x?.let {
            positionImageValue(image, selfNamespace, it)
        } ?: conditionalCalculatedX ?: point.x
        val calculatedYFromY = image.y?.let {
            positionImageValue(image, selfNamespace, it)
        } ?: conditionalCalculatedY ?: point.y
        val calculatedYFromMidY: Double? = if (image.midY != null) {
            positionImageValue(image, selfNamespace, image.midY)?.minus(image.size.height / 2)
        } else {
            null
        }
        // midY wins over y when both are given.
        val calculatedY = calculatedYFromMidY ?: conditionalCalculatedFromMidY ?: calculatedYFromY

        val rect = LayoutRect.make(calculatedX, calculatedY, image.size)
        val positionedItem = PositionedItem(rect, topLeft, image, listOf())
        // Registered so later expressions can read this image's frame by id.
        if (image.id != null) {
            namespace[image.id] = positionedItem
        }
        return positionedItem
    }

    private fun positionImageValue(image: DisplayItem.Image, namespace: SplitNamespace, node: ExpressionTreeNode): Double? {
        // Null on evaluation failure; otherwise the rounded value.
        return calculatePosition(node, image, namespace)?.let(rounder)
    }

    /**
     * Same precedence as positionImage, applied to the rectangle's size.
     */
    private fun positionRect(rectangle: DisplayItem.Rectangle, point: LayoutPoint, topLeft: LayoutPoint, namespace: SplitNamespace): PositionedItem {
        val selfNamespace = namespace.copy()
        selfNamespace.addToSelf(rectangle.size, point, topLeft)
        // As for images, conditions are evaluated against the namespace without the rectangle's
        // "self" values.
        val context = makeContext(namespace)
        var conditionalCalculatedX: Double? = null
        var conditionalCalculatedY: Double? = null
        var conditionalCalculatedFromMidY: Double? = null
        try {
            val conditionalPosition = rectangle.positionSwitch?.firstOrNull {
                evaluateConditional(it.condition, context)
            }
            if (conditionalPosition != null) {
                conditionalCalculatedX = conditionalPosition.x?.let {
                    positionRectValue(rectangle, selfNamespace, it)
                }
                conditionalCalculatedY = conditionalPosition.y?.let {
                    positionRectValue(rectangle, selfNamespace, it)
                }
                conditionalCalculatedFromMidY = conditionalPosition.midY?.let {
                    positionRectValue(rectangle, selfNamespace, it)?.minus(rectangle.size.height / 2.0)
                }
            }
        } catch (e: Throwable) {
            log.warn("Failed to evaluate conditional position", e)
        }
        val calculatedX = rectangle.x?.let {
            positionRectValue(rectangle, selfNamespace, it)
        } ?: conditionalCalculatedX ?: point.x
        val calculatedYFromY = rectangle.y?.let {
            positionRectValue(rectangle, selfNamespace, it)
        } ?: conditionalCalculatedY ?: point.y
        val calculatedYFromMidY: Double? = if (rectangle.midY != null) {
            positionRectValue(rectangle, selfNamespace, rectangle.midY)?.minus(rectangle.size.height / 2)
        } else {
            null
        }
        val calculatedY = calculatedYFromMidY ?: conditionalCalculatedFromMidY ?: calculatedYFromY

        val rect = LayoutRect.make(calculatedX, calculatedY, rectangle.size)
        val positionedItem = PositionedItem(rect, topLeft, rectangle, listOf())
        if (rectangle.id != null) {
            namespace[rectangle.id] = positionedItem
        }
        return positionedItem
    }

    private fun positionRectValue(rectangle: DisplayItem.Rectangle, namespace: SplitNamespace, node: ExpressionTreeNode): Double? {
        return calculatePosition(node, rectangle, namespace)?.let(rounder)
    }

    /**
     * Text frames include padding; x follows the image precedence, while y prefers firstBaseline,
     * then midY, then y, each using the explicit value when it evaluates to non-null and the
     * conditional one otherwise.
     */
    private fun positionText(text: DisplayItem.Text, point: LayoutPoint, topLeft: LayoutPoint, namespace: SplitNamespace): PositionedItem {
        val selfNamespace = namespace.copy()
        val textSize = text.size.grownBy(text.padding)
        selfNamespace.addToSelf(textSize, point, topLeft)
        // Unlike images and rectangles, conditions here see the copy with the text's size in
        // "self".
        val context = makeContext(selfNamespace)
        var conditionalCalculatedX: Double? = null
        var conditionalCalculatedY: Double? = null
        var conditionalCalculatedFirstBaseLine: Double? = null
        var conditionalCalculatedMidY: Double? = null
        try {
            val conditionalPosition = text.positionSwitch?.firstOrNull {
                evaluateConditional(it.condition, context)
            }
            if (conditionalPosition != null) {
                conditionalCalculatedX = conditionalPosition.x?.let {
                    positionTextValue(text, selfNamespace, it)
                }
                conditionalCalculatedY = conditionalPosition.y?.let {
                    positionTextValue(text, selfNamespace, it)
                }
                conditionalCalculatedFirstBaseLine = conditionalPosition.firstBaseline?.let {
                    // Subtracts the rounded first-baseline offset to get the frame top: a baseline
                    // at 120 with a rounded offset of 15 puts the top at 105.
                    positionTextValue(text, selfNamespace, it)?.minus(rounder(text.textFirstBaseline))
                }
                conditionalCalculatedMidY = conditionalPosition.midY?.let {
                    positionTextValue(text, selfNamespace, it)?.minus(textSize.height / 2)
                }
            }
        } catch (e: Throwable) {
            log.warn("Failed to evaluate conditional position", e)
        }

        // Same fallback chain as for images.
        val calculatedX = text.x
            ?.let { positionTextValue(text, selfNamespace, it) }
            ?: conditionalCalculatedX
            ?: point.x

        // Explicit values overwrite the conditional ones only when they evaluate to non-null;
        // failures of this optional evaluation are logged at debug level and ignored.
        if (text.y != null) {
            positionTextOptionalValue(text, selfNamespace, text.y)?.let {
                conditionalCalculatedY = it
            }
        }

        if (text.firstBaseline != null) {
            positionTextOptionalValue(text, selfNamespace, text.firstBaseline)?.minus(
                rounder(
                    text.textFirstBaseline
                )
            )?.let {
                conditionalCalculatedFirstBaseLine = it
            }
        }

        if (text.midY != null) {
            positionTextOptionalValue(text, selfNamespace, text.midY)?.minus(text.size.height / 2)?.let {
                conditionalCalculatedMidY = it
            }
        }

        // A conditional firstBaseline therefore outranks an explicit midY or y.
        val calculatedY = conditionalCalculatedFirstBaseLine ?: conditionalCalculatedMidY ?: conditionalCalculatedY ?: point.y

        val rect = LayoutRect.make(calculatedX, calculatedY, textSize)
        val positionedItem = PositionedItem(rect, topLeft, text, listOf())
        // Registered so later expressions can read this text's frame by id.
        if (text.id != null) {
            namespace[text.id] = positionedItem
        }

        return positionedItem
    }

    private fun positionTextValue(text: DisplayItem.Text, namespace: SplitNamespace, node: ExpressionTreeNode): Double? {
        return calculatePosition(node, text, namespace)?.let(rounder)
    }

    /**
     * Uses optional evaluation, so a null or failing expression yields null.
     */
    private fun positionTextOptionalValue(text: DisplayItem.Text, namespace: SplitNamespace, node: ExpressionTreeNode): Double? {
        return optionalCalculatePosition(node, text, namespace)?.let(rounder)
    }

    /**
     * Lays out a container: evaluates bindings, publishes its geometry to "self", places children
     * from a pointer that starts inside the padding, then applies row centring, squeezing, maxY
     * and height stretching.
     */
    internal fun positionStyling(
        styling: DisplayItem.Styling, origin: LayoutPoint, parentInArticle: LayoutPoint, articleOrigin: LayoutPoint, maxHeights: Map<String, Double>, namespace: SplitNamespace
    ): PositionedItem {
        // Bindings are evaluated against a copy, before this container's values are written into
        // "self".
        val context = makeContext(namespace.copy())
        val bindings = Bindings.tryWithSpecBindings(styling.bindings, log, context)
        namespace.modifySelf { selfNamespace ->
            if (styling.width != null) {
                selfNamespace["width"] = styling.width.toDouble()
            }
            if (styling.height != null) {
                selfNamespace["height"] = styling.height.toDouble()
            }
            // Published before the children are laid out, so their expressions can read the
            // container's origin and translate helpers.
            selfNamespace["origin"] = origin
            selfNamespace["defaultX"] = origin.x
            selfNamespace["defaultY"] = origin.y
            selfNamespace["translateX"] = TranslateKt.makeTranslateX(parentInArticle)
            selfNamespace["translateY"] = TranslateKt.makeTranslateY(parentInArticle)
        }
        // The layout runs inside the bindings' run with ns as its namespace; a squeeze returns the
        // result of a nested layout from here.
        val positionedItem = bindings.run(namespace) { ns ->
            val lastPointer = MutableLayoutPoint(x = styling.padding.left, y = styling.padding.top)
            val positionContext = makeContext(namespace)
            var conditionalCalculatedX: Double? = null
            var conditionalCalculatedY: Double? = null
            try {
                val conditionalPosition = styling.positionSwitch?.firstOrNull {
                    evaluateConditional(it.condition, positionContext)
                }
                if (conditionalPosition != null) {
                    conditionalCalculatedX = conditionalPosition.x?.let {
                        calculateStylingValue(styling, ns, it)
                    }
                    conditionalCalculatedY = conditionalPosition.y?.let {
                        calculateStylingValue(styling, ns, it)
                    }
                }
            } catch (err: Throwable) {
                log.warn("Failed to evaluate conditional position", err)
            }
            // Container position: explicit x or y, else the matched conditional value, else
            // origin.
            val calculatedX = styling.x?.let {
                calculateStylingValue(styling, ns, it)
            } ?: conditionalCalculatedX ?: origin.x
            val calculatedY = styling.y?.let {
                calculateStylingValue(styling, ns, it)
            } ?: conditionalCalculatedY ?: origin.y
            var widthSoFar = 0.0
            var heightSoFar = 0.0
            // A copy of "self" becomes the "parent" that children see, linked to the current
            // parent when there is one; the finally block puts the earlier parent back when one
            // existed.
            val selfnsObjectRaw = ns["self"]
            val selfns = when (selfnsObjectRaw) {
                is EvaluationNamespaceWritable -> {
                    selfnsObjectRaw.copy()
                }
                else -> null
            }
            val parentns = ns["parent"]
            try {
                // Throws IllegalArgumentException when "self" is not writable; the finally block
                // still runs.
                require(selfns != null)
                if (parentns != null) {
                    selfns["parent"] = parentns
                }
                // Children positioned from here on read this container's self copy as "parent".
                ns["parent"] = selfns
                val contents = mutableListOf<PositionedItem>()
                // Child count per row in a wrapping flow; a wrap appends 0, and the next placed
                // child raises it to 1.
                var item = mutableListOf<Int>()
                // Work queue: a child is removed only once it is placed, so a child that wraps is
                // positioned again at the start of the next row.
                var unpositionedChildren = styling.children.toMutableList()
                while (true) {
                    if (unpositionedChildren.isNotEmpty()) {
                        var unpositionedChild = unpositionedChildren.first()
                        var additionalHeightForScaling: Double? = null
                        if (unpositionedChild.nodeId != null) {
                            // A limit recorded by an earlier squeeze for this child's id; it is
                            // applied only when below the child's natural height.
                            additionalHeightForScaling = maxHeights[unpositionedChild.nodeId]
                        }
                        val nodeSize = unpositionedChild.nodeSize
                        if (additionalHeightForScaling != null && nodeSize != null && additionalHeightForScaling < nodeSize.height) {
                            // The child is laid out from its height-limited variant.
                            unpositionedChild = unpositionedChild.limitHeight(additionalHeightForScaling)
                        }
                        // Offset of this container within the article, passed down so children can
                        // compute article-relative frames.
                        val childInArticle = parentInArticle.moving(calculatedX, calculatedY)
                        // lastPointer is the child's starting point and is advanced afterwards
                        // according to the layout.
                        val positionedChild = position(unpositionedChild, lastPointer, childInArticle, articleOrigin, maxHeights, ns)
                        // Without a width, flowHorizontal cannot wrap, so it warns for every child
                        // and stacks like linearVertical.
                        if (styling.childLayout is DisplayItem.Styling.ChildLayout.FlowHorizontal && styling.width == null) {
                            log.warn("Missing width for flowHorizontal childLayout, falling back on linearVertical")
                            lastPointer.y = max(lastPointer.y, positionedChild.frame.maxY)
                        } else if (styling.childLayout is DisplayItem.Styling.ChildLayout.LinearVertical) {
                            lastPointer.y = max(lastPointer.y, positionedChild.frame.maxY)
                        } else if (styling.childLayout is DisplayItem.Styling.ChildLayout.FlowHorizontal && styling.width != null) {
                            val previousPositionedItem = contents.lastOrNull()
                            // Wrap to a new row unless the child already starts a row
                            if (positionedChild.frame.maxX > styling.width && previousPositionedItem != null && lastPointer.x > styling.padding.left) {
                                // The new row starts below the lowest rounded bottom of all
                                // children placed so far.
                                lastPointer.y = contents.map {
                                    it.frame.maxY
                                }.map(rounder).maxOrNull() ?: previousPositionedItem.frame.maxY
                                lastPointer.x = styling.padding.left
                                item.add(0)
                                continue
                            }
                            if (item.isEmpty()) {
                                item.add(1)
                            } else {
                                val lastIndex = item.size - 1
                                item[lastIndex] += 1
                            }
                            // With width 300, padding 0 and three children 120 wide, the first two
                            // fill x 0 to 240 and item is [2]; the third would end at 360, so it
                            // wraps, then lands at x 0 and item becomes [2, 1].
                            lastPointer.x += positionedChild.frame.width
                        }
                        unpositionedChildren.removeFirst()
                        contents.add(positionedChild)
                        // Extents are the largest child edges measured from the container's
                        // top-left, so they include the top and left padding.
                        heightSoFar = max(heightSoFar, positionedChild.frame.maxY)
                        widthSoFar = max(widthSoFar, positionedChild.frame.maxX)
                    } else {
                        break
                    }
                }
                // When set, the final height equals it, even if the content still overflows after
                // squeezing.
                val knownHeight = styling.height?.toDouble()

                if (styling.childLayout is DisplayItem.Styling.ChildLayout.FlowHorizontal && styling.width != null) {
                    // Center the rows
                    val maxColumnWithIndexesInRow = item.filter { it > 0 }
                    var itemIndex = 0
                    for (itemCountInCurrentRow in maxColumnWithIndexesInRow) {
                        val itemIndexesInRow = (itemIndex until (itemIndex + itemCountInCurrentRow))
                        val lastAttachmentInRow = contents[itemIndexesInRow.last]
                        // Row width runs to the last child's right edge, so it includes the left
                        // padding; with width 300 and a row ending at 240 the offset is 30, moving
                        // frames at 0 and 120 to 30 and 150.
                        val rowWidth = lastAttachmentInRow.frame.maxX
                        val rowOffset = (styling.width - rowWidth) / 2
                        itemIndexesInRow.forEach {
                            val originalAttachment: PositionedItem = contents[it]
                            val modifiedFrame = originalAttachment.frame
                            // Frames are shifted in place; widthSoFar and heightSoFar keep their
                            // values from before centring.
                            modifiedFrame.x += rowOffset
                            contents[it] = originalAttachment
                        }
                        itemIndex += itemCountInCurrentRow
                    }
                }

                // Bottom and right padding are added only after the children are measured.
                heightSoFar += styling.padding.bottom
                val widthWithPadding = widthSoFar + styling.padding.right
                if (styling.width == null) {
                    // Without a declared width, the measured width is published so later
                    // expressions such as maxY can use it.
                    ns.modifySelf { selfNamespace ->
                        selfNamespace["width"] = widthWithPadding
                    }
                }
                var adjustedY = calculatedY
                var maxYCalculatedY: Double? = null
                if (styling.maxY != null) {
                    maxYCalculatedY = calculateStylingOptionalValue(styling, ns, styling.maxY)
                }
                // maxY pins the bottom edge: maxY 500 with a height of 120 gives y 380; a declared
                // height is used instead of the measured one when present.
                maxYCalculatedY?.let { adjustedY = it - (knownHeight ?: heightSoFar) }

                if (knownHeight != null && heightSoFar > knownHeight) {
                    // Limit the height of the first squeezable child and lay out again
                    val squeezeOrder = styling.squeezeOrder
                    // Picks the first id in squeezeOrder that names a squeezable descendant not
                    // yet limited in maxHeights; because each id is squeezed at most once, the
                    // recursion depth is bounded by the length of squeezeOrder.
                    val squeezeTarget = squeezeOrder.mapNotNull { squeezeTarget ->
                        return@mapNotNull squeezableItem(squeezeTarget, contents)?.let { positionedItem ->
                            Pair(first = squeezeTarget, second = positionedItem)
                        }
                    }.filter { squeezeTargetAndPositionedItem ->
                        val squeezeTarget = squeezeTargetAndPositionedItem.first
                        return@filter maxHeights[squeezeTarget] == null
                    }.firstOrNull()
                    // Size of the display item the target was laid out from; without a size, no
                    // squeeze happens.
                    val squeezeTargetSize = squeezeTarget?.second?.displayItem?.nodeSize
                    if (squeezeTarget != null && squeezeTargetSize != null) {
                        // Shrinks the target by the overflow, never below zero: declared height
                        // 200, content 230 and a target 80 high give 50.
                        val elasticHeight = max(0.0, squeezeTargetSize.height - (heightSoFar - knownHeight))
                        val maxHeightsWithSqueeze = maxHeights.toMutableMap()
                        maxHeightsWithSqueeze[squeezeTarget.first] = elasticHeight
                        // Lays out the whole container again with the new limit and returns that
                        // result; when no target remains, the overflow is kept.
                        return@run positionStyling(
                            styling, origin, parentInArticle, articleOrigin, maxHeightsWithSqueeze, ns
                        )
                    }
                }
                // Evaluated only after any squeeze; a failed expression yields null and no
                // minimum.
                val minHeight = styling.minHeight?.let {
                    calculateStylingValue(styling, ns, it)
                }
                val elasticHeight = knownHeight ?: minHeight
                // Extra height is split evenly among Spacer children, and each item after a spacer
                // moves down by one share per spacer before it; with 40 extra and spacers at
                // indices 1 and 3, item 2 moves 20 and items from index 4 on move 40.
                if (elasticHeight != null && elasticHeight > heightSoFar) {
                    val additionalHeight = elasticHeight - heightSoFar
                    val spacerYCoordinates = contents.mapIndexed { index, item ->
                        Pair(index, item)
                    }.filter {
                        it.second.displayItem is DisplayItem.Spacer
                    }.map {
                        it.first
                    }
                    if (spacerYCoordinates.isNotEmpty()) {
                        // Without spacers this block is skipped and the extra space stays at the
                        // bottom of the frame.
                        val additionalHeightPerSpacer = additionalHeight / spacerYCoordinates.size
                        for (spacerYCoordinate in spacerYCoordinates) {
                            val contentsAfterSpacer = (spacerYCoordinate + 1 until contents.size)
                            contentsAfterSpacer.forEach {
                                val originalAttachment = contents[it]
                                val modifiedFrame = LayoutRect(
                                    x = originalAttachment.frame.x,
                                    y = rounder(originalAttachment.frame.y + additionalHeightPerSpacer),
                                    width = originalAttachment.frame.width, height = originalAttachment.frame.height
                                )
                                // Rebuilt as a new PositionedItem with the shifted, rounded y; its
                                // children keep their frames.
                                contents[it] = PositionedItem(modifiedFrame, originalAttachment.parentInArticle, originalAttachment.displayItem, originalAttachment.children)
                            }
                        }
                    }
                }
                // Final height is the declared height if there is one, otherwise the larger of the
                // content height and minHeight.
                if (knownHeight != null) {
                    heightSoFar = knownHeight
                } else if (minHeight != null && minHeight > heightSoFar) {
                    heightSoFar = minHeight
                }
                val childrenCalculatedWidth = styling.width?.toDouble() ?: widthSoFar + styling.padding.right
                // The container frame sits at the computed x and the maxY-adjusted y.
                val positionedItem = PositionedItem(LayoutRect(calculatedX, adjustedY, childrenCalculatedWidth, heightSoFar), parentInArticle, styling, contents)
                return@run positionedItem
            } finally {
                if (parentns != null) {
                    ns["parent"] = parentns
                }
            }
        }

        // Registered in the caller's namespace once layout is finished, so later siblings can
        // refer to this container.
        if (styling.id != null) {
            namespace[styling.id] = positionedItem
        }
        return positionedItem
    }

    private fun calculateStylingValue(styling: DisplayItem.Styling, namespace: SplitNamespace, node: ExpressionTreeNode): Double? {
        return calculatePosition(node, styling, namespace)?.let(rounder)
    }

    private fun calculateStylingOptionalValue(styling: DisplayItem.Styling, namespace: SplitNamespace, node: ExpressionTreeNode): Double? {
        return optionalCalculatePosition(node, styling, namespace)?.let(rounder)
    }

    /**
     * Strict evaluation: any Exception during evaluation or conversion is logged as an error with
     * the expression and item, and null is returned so callers fall back to defaults.
     */
    internal fun calculatePosition(node: ExpressionTreeNode, item: DisplayItem, namespace: EvaluationNamespace): Double? {
        return try {
            val value = node.requireEvaluate(makeContext(namespace))
            value.asDouble()
        } catch (e: Exception) {
            log.error("Failed to calculate position value from expression", e, mapOf("expression" to node, "item" to item))
            null
        }
    }

    /**
     * Lenient evaluation: a null result yields null and failures are logged only at debug level;
     * used for text y, firstBaseline and midY, and for container maxY.
     */
    internal fun optionalCalculatePosition(node: ExpressionTreeNode, item: DisplayItem, namespace: EvaluationNamespace): Double? {
        return try {
            val value = evaluate(node, makeContext(namespace))
            value?.asDouble()
        } catch (e: Exception) {
            log.debug("Failed to calculate optional position value from expression", e, mapOf("expression" to node, "item" to item))
            null
        }
    }
}
