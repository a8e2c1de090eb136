/*
 * Picks the first screen layout whose conditional holds for the current view and turns it into an
 * object that answers width, column and origin questions for layout code. The companion's make
 * builds the evaluation context in stages, and the order matters. First it uses a bare context for
 * the conditionals. Then it adds self values, standard functions, template macros and
 * textSizeMultiplier so the bindings can be evaluated. Finally it overlays the binding values so
 * that the column metrics and the background color can refer to them. The instance then derives
 * bounds, column count and widths from viewInfo, the optional root width and the evaluated
 * Columns, and exposes some of them by name through get.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutModifiers
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.ScreenLayout
import fi.selbenix.common.appconfig.n3k.ScreenLayoutContentNode
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min

class ScreenLayouter(
  val assetAccess: AssetAccess,
  val bindings: Bindings,
  val columns: Columns?,
  val dateFormatters: DateFormatters,
  val layoutSpec: LayoutSpecification,
  val scaler: ValueScaler,
  val screenLayout: ScreenLayoutContentNode,
  val typefaceMetrics: TypefaceMetrics,
  val viewInfo: ViewInfo,
  val backgroundColor: DisplayColorVariants?,
) : EvaluationNamespace {
  companion object {
    /**
     * Yields null if the layout has no background color expression, if it evaluates to null, or if
     * it fails or is not a DisplayColorVariants; the last two cases also log a warning.
     */
    private fun makeBackgroundColor(
      layout: ScreenLayout,
      log: StylingLog,
      context: EvaluationContext
    ): DisplayColorVariants? {
      val rawColor = layout.content.backgroundColor ?: return null
      return try {
        val value = evaluate(rawColor, context) ?: return null
        (value as? DisplayColorVariants).also { colors ->
          if (colors == null) {
            log.warn("Expected a DisplayColorVariants value as background color, found $value")
          }
        }
      } catch (t: Exception) {
        log.warn(
          "Failed to evaluate background color for screen layout",
          t,
          mapOf(Pair("screenLayout.content", layout.content)),
        )
        null
      }
    }

    /**
     * Returns null when no screen layout's conditional is true; layouts are tried in declaration
     * order and the first match wins.
     */
    fun make(
      assetAccess: AssetAccess,
      dateFormatters: DateFormatters,
      layoutSpec: LayoutSpecification,
      log: StylingLog,
      sectionInfo: FeedSectionInfo,
      viewInfo: ViewInfo,
      textSizeMultiplier: Double,
      typefaceMetrics: TypefaceMetrics
    ): ScreenLayouter? {
      val scaler = ValueScaler(viewInfo.scale, textSizeMultiplier)
      // This first context has no fonts and an empty namespace; it only serves the conditionals,
      // each of which gets a namespace with self.view and standard functions overlaid on it.
      var context: EvaluationContext = DefaultContext(
        assetAccess,
        dateFormatters,
        Fonts(listOf()),
        scaler,
        MapNamespace(),
        typefaceMetrics
      )
      val screenLayout = layoutSpec.screenLayouts.firstOrNull {
        evaluateConditional(it.conditional, viewInfo, log, context::withOverlayNamespace)
      } ?: return null

      // Falls back to the view width when unset; note that the bounds getter ignores a root width
      // outside the range (0, view width).
      val rootWidth = screenLayout.content.rootWidth ?: viewInfo.bounds.width
      val assetPackImages = EvaluationNamespaceAssetImageLoader(assetAccess, scaler)
      val map = mutableMapOf<String, Any?>()
      val self = mutableMapOf<String, Any?>()
      val view = viewInfo
      val section = sectionInfo
      self["rootWidth"] = rootWidth
      self["view"] = view
      self["assetPackImages"] = assetPackImages
      self["section"] = section
      map["self"] = self
      map.putAll(makeStandardFunctionsMap())
      val templates = Templates(layoutSpec)
      map.putAll(templates.macros)
      map["textSizeMultiplier"] = textSizeMultiplier
      context = DefaultContext(
        assetAccess,
        dateFormatters,
        Fonts.make(layoutSpec),
        scaler,
        MapNamespace(map),
        typefaceMetrics
      )
      // Bindings see self, standard functions, macros and textSizeMultiplier; their values are
      // then added and overlaid so makeColumns and makeBackgroundColor can refer to them.
      val bindings = Bindings.tryWithSpec(layoutSpec, log, context)
      map.putAll(bindings.values)
      context = context.withOverlayNamespace(MapNamespace(map))

      return ScreenLayouter(
        assetAccess,
        bindings,
        makeColumns(screenLayout, log, context),
        dateFormatters,
        layoutSpec,
        scaler,
        screenLayout.content,
        typefaceMetrics,
        viewInfo,
        makeBackgroundColor(screenLayout, log, context)
      )
    }
  }

  /**
   * Centers a root width narrower than the view horizontally, e.g. view width 1000 and root width
   * 800 give padding 100, x 100 and width 800. Any other root width uses the full view bounds.
   */
  val bounds: LayoutRect
    get() {
      val viewBounds = viewInfo.bounds
      val rootWidth = screenLayout.rootWidth?.takeIf { it > 0.0 && it < viewBounds.width }
      return if (rootWidth != null) {
        val padding = (viewBounds.width - rootWidth) / 2
        LayoutRect(padding, viewBounds.y, viewBounds.width - padding * 2, viewBounds.height)
      } else viewBounds
    }

  /**
   * Counts how many columns fit after the first. For example, bounds width 1000, sides 20, width
   * 300 and separator 20 give 660 / 320 = 2.06, floored to 2, plus 1 = 3. A negative leftover
   * clamps to 0, giving 1.
   */
  val numberOfColumns: Int get() {
    val columns = columns ?: return 1
    if (columns.width < 0.0001) return 1
    val otherWidths = bounds.width - columns.sides*2 - columns.width
    val valueCeilingedInsideZero = ceil(maxOf(otherWidths, 0.0))
    val semiColumnWidth = columns.width + columns.separator
    val semiColumnWidthFloored = floor(semiColumnWidth)
    val fractional = floor(valueCeilingedInsideZero / semiColumnWidthFloored).toInt()

    return fractional + 1
  }

  /**
   * With columns, x is columns.sides measured from zero rather than from the bounds' x; y always
   * comes from the bounds.
   */
  val origin: LayoutPoint get() {
    val bounds = bounds
    return columns?.let { LayoutRect.point(it.sides, bounds.y) } ?: bounds.origin
  }

  /**
   * Builds a separate context with self.rootWidth, view and columnCount, standard functions and
   * binding values but no macros. It returns the rule of the first true condition, or null, and
   * recomputes this on every access.
   */
  val smallGroupItemReordering: LayoutModifiers.SmallGroupItemReordering.Rule? get() {
    val reorderSmallGroupItems = layoutSpec.layoutModifiers.reorderSmallGroupItems ?: return null

    val rootWidth = screenLayout.rootWidth ?: viewInfo.bounds.width
    val map = mutableMapOf<String, Any?>()
    val self = mutableMapOf<String, Any?>()
    val view = viewInfo
    val columnCount = numberOfColumns
    self["rootWidth"] = rootWidth
    self["view"] = view
    self["columnCount"] = columnCount
    map["self"] = self
    map.putAll(makeStandardFunctionsMap())
    map.putAll(bindings.values)

    val context = DefaultContext(
      assetAccess,
      dateFormatters,
      Fonts.make(layoutSpec),
      scaler,
      MapNamespace(map),
      typefaceMetrics
    )

    return reorderSmallGroupItems.rules.firstOrNull { evaluateConditional(it.condition, context) }?.rule
  }

  /**
   * Column 0 gives sides; column 1 gives sides + width + separator, e.g. 20 + 300 + 20 = 340.
   * Column 2 and above, or no columns, fall back to origin.x.
   */
  fun originX(column: Int): Double {
    if (column >= 2) return origin.x
    val columns = columns ?: return origin.x
    val sides = columns.sides
    val width = columns.width
    val separation = columns.separator

    return sides + width * column + separation * column
  }

  /**
   * Unknown names yield null; "width" is the full view width, not the centered bounds width.
   */
  override fun get(name: String): Any? = when (name) {
    "width" -> viewInfo.bounds.width
    "columnCount" -> numberOfColumns
    "contentAreaWidth" -> availableWidth(numberOfColumns)
    else -> null
  }

  /**
   * A column count of zero or less means numberOfColumns. For example, a count of 3 is capped to
   * 2, and with width 300 and separator 20 this gives 2*300 + 20 = 620.
   */
  fun availableWidth(columnCount: Int): Double {
    val columns = columns ?: return bounds.width
    // The available width is capped at two columns.
    val cappedColumnCount = min(if (columnCount <= 0) numberOfColumns else columnCount, 2)
    return cappedColumnCount * columns.width + (cappedColumnCount - 1) * columns.separator
  }

  /**
   * The returned function rounds away from zero to a multiple of 1/scale, as makeRound describes.
   */
  fun makeRounder(): (Double) -> Double = makeRound(viewInfo.scale)
}
