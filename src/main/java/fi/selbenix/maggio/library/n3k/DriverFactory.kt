/*
 * Builds a layout Driver for one view by first resolving a screen layout from the layout
 * specification and view info, then wiring shared date formatters, a value scaler and a runtime
 * context into column, placement and size calculators. The factory's fields hold view-independent
 * dependencies, while makeDriver receives the per-view ones.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.ads.interfaces.Clock
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.news.NewsArticleDateFormatting

public data class DriverFactory(
    val articleDateFormatter: NewsArticleDateFormatting,
    val clock: Clock,
    val typefaceMetrics: TypefaceMetrics,
    val savedArticles: SavedArticles,
) {
    public fun makeDriver(
        assetAccess: AssetAccess,
        layoutSpec: LayoutSpecification,
        log: StylingLog,
        sectionInfo: FeedSectionInfo,
        density: Double,
        viewInfo: ViewInfo
    ): Driver? {
        // One instance is passed to the screen layouter, the runtime context, and the placement
        // and size calculators.
        val dateFormatters = DateFormatters.makeFromLayoutSpec(layoutSpec)
        val screenLayout = ScreenLayouter.make(
            assetAccess,
            dateFormatters,
            layoutSpec,
            log,
            sectionInfo,
            viewInfo,
            density,
            typefaceMetrics
        )
        // Every calculator below takes the screen layout, so without one no Driver is built and
        // the view info is logged instead.
        if (screenLayout == null) {
            log.warn("Couldn't find a screen layout for view", null, mapOf("viewInfo" to viewInfo))
            return null
        }
        // Combines the view's scale with the display density and is shared by the context and both
        // calculators.
        val valueScaler = ValueScaler(viewInfo.scale, density)
        val fonts = Fonts(emptyList())
        val runtimeContext = DefaultContext(
            assetAccess,
            dateFormatters,
            fonts,
            valueScaler,
            EmptyNamespace.INSTANCE,
            typefaceMetrics
        )
        val columnPositionCalculator = ColumnPositionCalculator(screenLayout)
        // Gets a reference to withOverlayNamespace so it can derive contexts from the base one,
        // which starts with an empty namespace.
        val placementCalculator = PlacementCalculator(
            assetAccess,
            dateFormatters,
            layoutSpec,
            log,
            runtimeContext::withOverlayNamespace,
            screenLayout.makeRounder(),
            valueScaler,
            screenLayout,
            typefaceMetrics
        )
        val sizeCalculator = SizeCalculator.make(
            articleDateFormatter,
            assetAccess,
            clock,
            dateFormatters,
            layoutSpec,
            log,
            valueScaler,
            screenLayout,
            typefaceMetrics,
            viewInfo,
            savedArticles
        )
        return Driver(
            columnPositionCalculator,
            log,
            placementCalculator,
            screenLayout,
            sizeCalculator
        )
    }
}
