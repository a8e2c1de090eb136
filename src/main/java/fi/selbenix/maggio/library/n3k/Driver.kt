package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.news.NewsItem

class Driver(
    val columnCalc: ColumnPositionCalculator,
    val log: StylingLog,
    val placementCalculator: PlacementCalculator,
    val screenLayouter: ScreenLayouter,
    val sizeCalculator: SizeCalculator
) {

    /**
     * Run this for the initial layout. Modifiers, if necessary, will be dealt with internally.
     */
    fun process(
        items: Array<NewsItem>,
        layoutSpec: LayoutSpecification
    ): List<List<ListPositionedItem>> =
        process(items.itemInfos(screenLayouter), layoutSpec)

    /**
     * Layout runs recursively: each pass may produce modifiers, and the layout is then redone from
     * the original item infos with those modifiers applied.
     */
    private fun process(
        itemInfos: List<ItemInfo>,
        specification: LayoutSpecification,
        layoutModifiers: StylingLayoutModifiers =  StylingLayoutModifiers.empty
    ): List<List<ListPositionedItem>> {
        val displayItems = sizeCalculator.displayItems(itemInfos, layoutModifiers)
        val positionedItems = columnCalc.position(displayItems)

        val specModifiers = specification.layoutModifiers

        // have we been asked to remove unnecessary Front Page placeholders?
        specModifiers.removeAdjacentPlaceholderImages?.let { removePlaceholder ->
            if (!layoutModifiers.containsOmitPlaceholder) {
                val newModifiers = removePlaceholder.makeOmitAdjacentModifiers(positionedItems)
                if (newModifiers.isNotEmpty()) {
                    return process(itemInfos, specification, layoutModifiers.adding(newModifiers))
                }
            }
        }

        val positioned = placementCalculator.position(positionedItems)

        // Force-height modifiers are computed only once, so the pass that applies them cannot
        // trigger another pass.
        if (!layoutModifiers.containsForceHeight) {
            // make modifiers for uniform article heights in carousel, if needed
            val uniformHeights = if (specModifiers.forceUniformHeightInCarousel) {
                positioned.findCarousels().makeForceHeightModifiers()
            } else {
                emptyList()
            }

            // make modifiers for uniform article heights for style / collection;
            // a row is matched by its first article
            val tileHeights = specModifiers.forceUniformHeight.flatMap { tiles ->
                positioned.mapNotNull { row ->
                    val articles = row.mapNotNull { it.article }
                    val article = articles.firstOrNull()?.articleItem?.articleInfo?.article
                    // A row whose first article does not match the style, or that lacks a
                    // collection title when one is required, is dropped from the uniform-height
                    // group.
                    articles.takeIf {
                        article != null &&
                            article.layoutStyle == tiles.listLayoutStyle &&
                            (!tiles.requireCollection || article.collectionTitle != null)
                    }
                }.makeForceHeightModifiers()
            }

            (tileHeights + uniformHeights).takeIf { it.isNotEmpty() }?.let { newModifiers ->
                return process(itemInfos, specification, StylingLayoutModifiers(newModifiers + layoutModifiers.modifiers))
            }
        }
        return positioned
    }
}
