/*
 * Lays out a news feed: items are split into groups, optionally reordered, tagged with grouping
 * data and title rows, then sized, placed in columns and positioned into rows. process runs that
 * pipeline, and when the layout specification asks for placeholder removal or uniform heights it
 * derives StylingLayoutModifiers from the finished result and reruns everything from sizing with
 * them. The containsOmitPlaceholder and containsForceHeight checks stop each kind of modifier from
 * being derived again on the next pass. The top-level helpers below do the grouping, title
 * insertion and modifier building.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.LayoutModifiers
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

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
        process(itemInfos(items, screenLayouter), layoutSpec)

    /**
     * Modifiers feed only the sizing step, so every change to them needs a full rerun from sizing;
     * the omit step runs on column positions, before placement, and force heights run after
     * placement because they need final frame heights.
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
                // A row qualifies when all its items show the configured placeholder image; its
                // articles get OmitPlaceholder, and the layout is redone with them added.
                val newModifiers = makeOmitAdjacentModifiers(removePlaceholder, positionedItems)
                if (newModifiers.isNotEmpty()) {
                    return process(itemInfos, specification, layoutModifiers.adding(newModifiers))
                }
            }
        }

        val positioned = placementCalculator.position(positionedItems)

        // New force-height modifiers are placed ahead of the existing ones and the pipeline reruns
        // once; on that pass containsForceHeight skips this block.
        if (!layoutModifiers.containsForceHeight) {
            // make modifiers for uniform article heights in carousel, if needed
            val uniformHeights = if (specModifiers.forceUniformHeightInCarousel) {
                // Every carousel row with at least two articles gets all its articles forced to
                // that row's tallest height.
                makeForceHeightModifiers(findCarousels(positioned))
            } else {
                emptyList()
            }

            // make modifiers for uniform article heights for style / collection;
            // a row is matched by its first article
            val tileHeights = specModifiers.forceUniformHeight.flatMap { tiles ->
                makeForceHeightModifiers(positioned.mapNotNull { row ->
                    val articles = row.mapNotNull { it.article }
                    // When the first article matches, all articles of the row are equalized
                    // together; requireCollection additionally demands that first article to have
                    // a collection title.
                    val article = articles.firstOrNull()?.articleItem?.articleInfo?.article
                    articles.takeIf {
                        article != null &&
                            article.layoutStyle == tiles.listLayoutStyle &&
                            (!tiles.requireCollection || article.collectionTitle != null)
                    }
                })
            }

            (tileHeights + uniformHeights).takeIf { it.isNotEmpty() }?.let { newModifiers ->
                return process(itemInfos, specification, StylingLayoutModifiers(newModifiers + layoutModifiers.modifiers))
            }
        }
        // Reached when no new modifiers were needed, so this is the final layout of the last pass.
        return positioned
    }
}

/**
 * Ads never share a collection. Two articles match when title, subtitle and icon asset are all
 * equal, so two articles with no collection data (all null) also count as the same collection.
 */
private fun areInSameCollection(item1: NewsItem, item2: NewsItem): Boolean =
    when {
        item1.itemType == NewsItem.NewsItemType.AD || item2.itemType == NewsItem.NewsItemType.AD -> false
        else -> {
            val article1 = item1 as? NewsArticle ?: return false
            val article2 = item2 as? NewsArticle ?: return false

            article1.collectionTitle == article2.collectionTitle &&
                article1.collectionSubtitle == article2.collectionSubtitle &&
                article1.collectionIconAsset == article2.collectionIconAsset
        }
    }

/**
 * Not symmetric: a null or empty group title on the first item matches any title on the second.
 * With equal styles, titles (null, "X") give true but ("X", null) give false.
 */
private fun areInSameListGroup(item1: NewsItem, item2: NewsItem): Boolean =
    when {
        item1.itemType == NewsItem.NewsItemType.AD || item2.itemType == NewsItem.NewsItemType.AD -> false
        else -> {
            val article1 = item1 as? NewsArticle ?: return false
            val article2 = item2 as? NewsArticle ?: return false

            article1.layoutStyle == article2.layoutStyle && (article1.listGroupTitle.isNullOrEmpty() || article1.listGroupTitle == article2.listGroupTitle)
        }
    }

/**
 * A row counts as one carousel when its first article is inside a carousel; rows without articles
 * give nothing.
 */
internal fun findCarousels(columnLayoutGroups: List<List<ListPositionedItem>>): List<List<PositionedArticle>> =
    columnLayoutGroups
        .flatMap { group ->
            group
                .mapNotNull { it.article }
                .takeIf { it.firstOrNull()?.isInsideCarousel ?: false }
                ?.let(::listOf)
                ?: emptyList()
        }

/**
 * Depth-first search through Styling children, returning the first matching image in child order;
 * every child is searched before the first non-null result is taken.
 */
private fun findImage(imageId: String, displayItem: DisplayItem): DisplayItem.Image? =
    when (displayItem) {
        is DisplayItem.Image -> if (displayItem.id == imageId) {
            displayItem
        } else {
            null
        }
        is DisplayItem.Styling -> displayItem.children
            .map { findImage(imageId, it) }
            .firstOrNull { it != null }
        is DisplayItem.Spacer, is DisplayItem.Rectangle, is DisplayItem.Text -> null
    }

private fun image(imageId: String): (DisplayItem) -> DisplayItem.Image? = { findImage(imageId, it) }

/**
 * True when any predicate holds; an empty predicate list always gives false.
 */
private fun <T> anyPredicate(predicates: List<(T) -> Boolean>): (T) -> Boolean =
    { element: T -> predicates.any { it(element) } }

/**
 * Puts a one-item title group before a group whose first item is an article that needs a heading;
 * only the first matching case of the when applies. Carousel titles appear before every carousel
 * group, collection titles only when the collection differs from the previous article group's, and
 * small-group titles need a list group title.
 */
private fun insertTitles(itemsGroups: List<List<ItemInfo>>): List<List<ItemInfo>> {
    val withTitles = mutableListOf<List<ItemInfo>>()

    // Updated only by groups that start with an article, so an ad between two groups of collection
    // A does not cause a second COLLECTION title for A.
    var previousArticle: NewsArticle? = null
    for (articles in itemsGroups) {
        (articles.firstOrNull() as? ItemInfo.Article)?.info?.let { firstArticle ->
            val collectionTitle = firstArticle.article.collectionTitle
            val groupTitle = firstArticle.article.listGroupTitle
            // True for the first article group, which has no earlier article to compare with.
            val isTitleNeeded = previousArticle?.let { !areInSameCollection(it, firstArticle.article) } ?: true

            when {
                firstArticle.isInsideCarousel && collectionTitle != null -> {
                    withTitles.add(
                        listOf(
                            ItemInfo.Title(
                                TitleInfo(
                                    title = collectionTitle,
                                    subtitle = null,
                                    brandImage = null,
                                    type = TitleType.CAROUSEL,
                                    articleInfo = firstArticle
                                )
                            )
                        )
                    )
                }
                firstArticle.isInsideCollection && isTitleNeeded && collectionTitle != null -> {
                    withTitles.add(
                        listOf(
                            ItemInfo.Title(
                                TitleInfo(
                                    title = collectionTitle,
                                    subtitle = firstArticle.article.collectionSubtitle,
                                    brandImage = firstArticle.article.collectionIconAsset,
                                    type = TitleType.COLLECTION,
                                    articleInfo = firstArticle
                                )
                            )
                        )
                    )
                }
                firstArticle.isInsideSmallGroup && groupTitle != null -> {
                    withTitles.add(
                        listOf(
                            ItemInfo.Title(
                                TitleInfo(
                                    title = groupTitle,
                                    subtitle = null,
                                    brandImage = null,
                                    type = TitleType.SMALL_LIST_GROUP,
                                    articleInfo = firstArticle
                                )
                            )
                        )
                    )
                }
            } // end of when

            previousArticle = firstArticle.article
        } // end of let
        // The input group is always added after any title, so no group is lost.
        withTitles.add(articles)
    }

    return withTitles
}

@Suppress("UnsafeCallOnNullableType")
internal fun itemInfos(items: Array<out NewsItem>, layouter: ScreenLayouter): List<ItemInfo> {
    // Child collection and duplicate removal run before grouping, so grouping sees the
    // de-duplicated list.
    val groups = splitGroups(
        ParentRelationshipKt.removeTopLevelDuplicatesOfChildItems(ParentRelationshipKt.collectChildren(items.toList())).toTypedArray()
    )
    val groupsWithModification = modifiedItemGroups(groups, layouter)
    // Running index of articles across all groups
    var globalArticleIndex = 0
    val articles = groupsWithModification.withIndex()
        .map {
            val (groupIndex, items) = it
            val firstItem = items.firstOrNull()
            // The whole group is typed by its first item. The cast of an article group to
            // List<NewsArticle> relies on splitGroups never putting an ad in a group with other
            // items, since shouldExtendGroup is false whenever either item is an ad.
            when (firstItem?.itemType) {
                NewsItem.NewsItemType.ARTICLE -> {
                    val firstArticle = firstItem as NewsArticle
                    val articles = items as List<NewsArticle>
                    articles
                        .mapIndexed { articleIndex, article ->
                            val articleGrouping = when {
                                // Carousel needs the card style on this article but a collection
                                // title on the group's first article; then any own collection
                                // title gives a collection; then a small-group style needs a group
                                // title on the first article.
                                article.listLayoutStyleType == NewsListCellLayoutStyle.CAROUSEL_CARD &&
                                    firstArticle.collectionTitle != null -> ArticleGrouping.INSIDE_CAROUSEL
                                article.collectionTitle != null -> ArticleGrouping.INSIDE_COLLECTION
                                article.listLayoutStyleType == NewsListCellLayoutStyle.SMALL_GROUP_ITEM &&
                                    firstArticle.listGroupTitle != null -> ArticleGrouping.INSIDE_SMALL_GROUP

                                else -> ArticleGrouping.UNGROUPED
                            }

                            ItemInfo.Article(
                                ArticleInfo(
                                    article = article,
                                    groupIndex = groupIndex,
                                    groupSize = articles.size,
                                    indexInFeed = globalArticleIndex++,
                                    indexInGroup = articleIndex,
                                    isFirstInGroup = articleIndex == 0,
                                    isLastInGroup = articleIndex == articles.size - 1,
                                    grouping = articleGrouping,
                                    columnIndex = articleIndex % layouter.numberOfColumns
                                )
                            )
                        }
                }
                NewsItem.NewsItemType.AD -> {
                    items.map { ItemInfo.BannerAd(BannerAdInfo(it as NewsBannerAd)) }
                }
                null -> emptyList<ItemInfo>()
            }
        }

    return insertTitles(articles).flatten()
}

/**
 * Heights of 120, 150 and 130 force all three articles to 150; a group with one article adds
 * nothing.
 */
internal fun makeForceHeightModifiers(carousels: List<List<PositionedArticle>>): List<StylingLayoutModifier> =
    carousels.flatMap { carousel ->
        carousel.map { it.positionedItem.frame.height }
            .takeIf { it.size >= 2 }
            ?.let(::minMax)
            ?.let { minMax ->
                carousel.map {
                    StylingLayoutModifier.ForceHeight(
                        articleId = it.articleItem.articleId,
                        height = minMax.max
                    )
                }
            }
            ?: emptyList()
    }

/**
 * Null for an empty list; otherwise folds the rest into the first value's range.
 */
private fun minMax(doubles: List<Double>): MinMax? =
    doubles.firstOrNull()
        ?.let { first ->
            doubles.drop(1).fold(MinMax(min = first, max = first)) { acc, double ->
                acc.copy(
                    min = min(acc.min, double),
                    max = max(acc.max, double)
                )
            }
        }

/**
 * Reading the rule may throw; the exception is logged and treated as no reordering.
 */
private fun safeSmallGroupItemReordering(layouter: ScreenLayouter): LayoutModifiers.SmallGroupItemReordering.Rule? =
    try {
        layouter.smallGroupItemReordering
    } catch (exception: Exception) {
        Log.warn("Error in small group item reordering", exception)
        null
    }

/**
 * With no rule, the groups pass through unchanged.
 */
private fun modifiedItemGroups(
    groups: List<List<NewsItem>>,
    layouter: ScreenLayouter
): List<List<NewsItem>> =
    safeSmallGroupItemReordering(layouter)
        ?.let { reordering ->
            when (reordering) {
                LayoutModifiers.SmallGroupItemReordering.Rule.FLOW_TWO_COLUMNS ->
                    reorderArticlesIntoTwoColumns(groups)
            }
        } ?: groups

// Interleaves the first and second half of a small group so that the items flow down two columns
private fun reorderArticlesIntoTwoColumns(groups: List<List<NewsItem>>) =
    groups.map { group ->
        group.firstOrNull()
            ?.takeIf { it !is NewsBannerAd }
            ?.let { it as? NewsArticle }
            ?.let { restOfArticles ->

                val articles = group.map { it as NewsArticle }

                val count = group.size
                // Only groups that start with an article in the small-group style and have at
                // least four items are reordered; all other groups are returned as they are.
                if (restOfArticles.listLayoutStyleType == NewsListCellLayoutStyle.SMALL_GROUP_ITEM && count >= 4) {
                    // For five items a to e, midPoint is ceil(2.5) = 3, so left is [a, b, c] and
                    // right is [d, e, null], giving a, d, b, e, c; with two columns, a, b, c land
                    // in column 0.
                    ceil(count / 2.0)
                        .toInt()
                        .let { midPoint ->
                            val articlesOnTheLeft = articles.take(midPoint)
                            val articlesOnTheRight = articles.drop(midPoint).toMutableList<NewsArticle?>()
                            val articlesOnTheRightCount = articlesOnTheRight.size
                            val articlesOnTheLeftCount = articlesOnTheLeft.size
                            if (articlesOnTheRightCount < articlesOnTheLeftCount) {
                                // Because of the ceil, the left half exceeds the right by at most
                                // one, so one null pad lets zip keep the last left item; flatMap
                                // then drops the null.
                                articlesOnTheRight.add(null)
                            }
                            require(articlesOnTheLeft.size == articlesOnTheRight.size)
                            articlesOnTheLeft.zip(articlesOnTheRight).flatMap { (left, right) ->
                                right?.let { listOf(left, right) } ?: listOf(left)
                            }
                        }
                } else {
                    group
                }
            } ?: group
    }

internal fun makeOmitAdjacentModifiers(
    imageSpec: LayoutModifiers.AdjacentPlaceholderImageRemoval,
    layoutItems: List<ColumnPositionedItem>
): List<StylingLayoutModifier> {
    // One predicate per configured image id; a row qualifies if, for any id, every item in it
    // holds that image with a non-null getImage().
    val predicates = imageSpec.id.map(::rowHasOnlyPlaceholders)

    val itemsOnEmptyRows = layoutItems
        .groupBy { it.row }
        .filter(anyPredicate(predicates))

    // Only items with an article get a modifier; an empty result means process does not rerun.
    return itemsOnEmptyRows
        .values
        .flatten()
        .mapNotNull { it.item.article?.articleId }
        .map { StylingLayoutModifier.OmitPlaceholder(articleId = it) }
}

/**
 * Rows come from groupBy, so an entry never has an empty item list.
 */
private fun rowHasOnlyPlaceholders(imageId: String): (Map.Entry<Int, List<ColumnPositionedItem>>) -> Boolean {
    val imageFinder = image(imageId)
    return { (_, items) ->
        items.all { item ->
            imageFinder(item.displayItem)?.getImage() != null
        }
    }
}

/**
 * Each item joins the current group when shouldExtendGroup holds with the item just before it;
 * otherwise it starts a new group. The group is added to groups when created, so later additions
 * appear in it. Empty input gives an empty list.
 */
private fun splitGroups(items: Array<out NewsItem>): MutableList<MutableList<NewsItem>> {
    val groups = mutableListOf<MutableList<NewsItem>>()
    var currentGroup = mutableListOf<NewsItem>()
    var previous: NewsItem? = null
    for (item in items) {
        previous?.let {
            if (shouldExtendGroup(it, item)) {
                currentGroup.add(item)
            } else {
                currentGroup = mutableListOf(item)
                groups.add(currentGroup)
            }
        } ?: run {
            currentGroup = mutableListOf(item)
            groups.add(currentGroup)
        }
        previous = item
    }
    return groups
}

/**
 * Both the list group and the collection must match, so each ad forms a group of its own.
 */
private fun shouldExtendGroup(item1: NewsItem, item2: NewsItem): Boolean =
    areInSameListGroup(item1, item2) && areInSameCollection(item1, item2)
