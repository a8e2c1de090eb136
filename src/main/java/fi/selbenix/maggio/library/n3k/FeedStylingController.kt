package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdStorage
import fi.selbenix.maggio.library.news.NewsFeedSection
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.NewsListIndex
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.BehaviorSubject
import fi.selbenix.rxjava.subjects.PublishSubject
import java.util.concurrent.Executors

class FeedStylingController(val driverFactory: DriverFactory) {

    /**
     * A single thread keeps layout requests in order and serialises access to source and the
     * cache.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private var layoutOutputCache: LayoutOutput? = null
    private val log = StylingLog()
    private val positionedArticlesSubject = BehaviorSubject.create<LayoutOutput>()
    private val imagesSubject = BehaviorSubject.create<List<DisplayItem.Image>>()
    private val skipLayoutSubject = PublishSubject.create<Unit>()
    var adStorage: FrontSectionBannerAdStorage? = null

    data class Source(val feedHash: String, val viewInfo: ViewInfo, val savedArticleIds: Set<String>)

    private var source: Source? = null

    /**
     * Lays out [newsItems] on a background thread and publishes the result through [getPositionedArticles].
     * The layout is skipped when the source didn't change, unless [forceRelayout] is set.
     *
     * @param feedHash Hash of the feed.
     * @param layoutSpec Feed layout specification ([LayoutSpecification]).
     * @param assetAccess Asset access. See [AssetAccess].
     * @param newsItems Passed into layout loaders.
     * @param width Width of container view.
     * @param viewInfo View information.
     * @param debugContext Debug context for errors and warnings.
     */
    fun load(
        newsItems: Array<NewsItem>,
        feedHash: String,
        feedSection: NewsFeedSection?,
        layoutSpec: LayoutSpecification,
        assetAccess: AssetAccess,
        width: Double,
        viewInfo: ViewInfo,
        forceRelayout: Boolean,
        debugContext: Map<String, Any>? = null
    ) {
        load(
            newsItems,
            feedHash,
            FeedSectionInfo(feedSection),
            layoutSpec,
            assetAccess,
            width,
            viewInfo,
            forceRelayout,
            debugContext
        )
    }

    /**
     * Clears the current layout if [viewInfo] differs from the one last laid out.
     */
    fun setNewViewInfo(viewInfo: ViewInfo) {
        if (source?.viewInfo != viewInfo) {
            invalidate()
        }
    }

    /**
     * Lays out [newsItems] on a background thread and publishes the result through [getPositionedArticles].
     *
     * param newsItems passed into layout loaders
     */
    fun load(
        newsItems: Array<NewsItem>,
        feedHash: String,
        sectionInfo: FeedSectionInfo,
        layoutSpec: LayoutSpecification,
        assetAccess: AssetAccess,
        width: Double,
        viewInfo: ViewInfo,
        forceRelayout: Boolean,
        debugContext: Map<String, Any>? = null
    ) {
        Log.debug("Start feed layout")
        // Each layout request clears the log context, so warnings carry only this request's debug
        // context.
        executor.execute {
            log.clearContext()
            debugContext?.let {
                log.addContext(it)
            }
            val savedArticleIds: Set<String> = driverFactory.savedArticles.currentArticles.value ?: emptySet()
            val source = Source(feedHash, viewInfo, savedArticleIds)

            // The saved article ids are part of the source, so saving or unsaving an article
            // forces a relayout even when the feed and view are unchanged.
            if (source == this@FeedStylingController.source && forceRelayout.not()) {
                Log.debug("Skipping layout because source didn't change")
                skipLayoutSubject.onNext(Unit)
                return@execute
            }

            // The new source is recorded before the driver is made, so if driver creation fails a
            // repeat call with the same inputs is skipped rather than retried.
            this@FeedStylingController.source = source
            val driver = driverFactory.makeDriver(assetAccess, layoutSpec, log, sectionInfo, width, viewInfo)
            if (driver == null) {
                log.warn("Couldn't create a driver for view", scopedContext = mapOf("viewInfo" to viewInfo))
                return@execute
            }

            val processedItems = driver.process(newsItems, layoutSpec)
            changeItemHeightsWithAds(processedItems)
            val backgroundColor = driver.screenLayouter.backgroundColor
            val layoutOutput = LayoutOutput(backgroundColor?.toColorGroup(), processedItems)
            this.layoutOutputCache = layoutOutput
            // Only rows that start with an article contribute images
            val positionedArticles = processedItems.mapNotNull { listPositionedItem ->
                if (listPositionedItem.firstOrNull() is ListPositionedItem.Article) {
                    listPositionedItem.mapNotNull { positionedItem ->
                        (positionedItem as? ListPositionedItem.Article)?.positionedArticle
                    }
                } else {
                    null
                }
            }
            imagesSubject.onNext(FeedStylingControllerKt.findImages(positionedArticles.flatten()))
            positionedArticlesSubject.onNext(layoutOutput)
        }
    }

    /**
     * Banner ads are resized to their loaded view height in dp plus styling padding, and every
     * item after them is shifted down by the accumulated difference. For example, a 50 dp slot
     * holding a 250 dp ad moves all later items down by 200.
     */
    private fun changeItemHeightsWithAds(processedItems: List<List<ListPositionedItem>>) {
        val adStorage = adStorage ?: return
        var yOffset = 0.0
        processedItems.forEach { row ->
            row.forEach { item ->
                when (item) {
                    is ListPositionedItem.Article -> {
                        val notMovedPositionedArticle = item.positionedArticle.positionedItem
                        val movedFrame = notMovedPositionedArticle.frame.moving(0.0, yOffset)
                        notMovedPositionedArticle.frame.y = movedFrame.y
                    }
                    is ListPositionedItem.SectionTitle -> {
                        val notMovedPositionedTitle = item.title.positionedItem
                        val movedFrame = notMovedPositionedTitle.frame.moving(0.0, yOffset)
                        notMovedPositionedTitle.frame.y = movedFrame.y
                    }
                    is ListPositionedItem.BannerAd -> {
                        val bannerAd = item.bannerAd.bannerAdItem.bannerAdInfo.bannerAd
                        val notMovedPositionedItem = item.bannerAd.positionedItem
                        val movedFrame = notMovedPositionedItem.frame.moving(0.0, yOffset)
                        notMovedPositionedItem.frame.y = movedFrame.y

                        // return@forEach leaves only this item's lambda; an ad with no stored view
                        // keeps its laid-out height and adds nothing to the offset.
                        val adView = adStorage.get(bannerAd.id) ?: return@forEach
                        val displayItem = notMovedPositionedItem.displayItem
                        val padding = (displayItem as? DisplayItem.Styling)?.padding?.height ?: 0.0
                        val height = Helpers.convertPixelsToDp(adView.context, adView.height.toFloat()).toDouble() + padding
                        val currentHeightDifference = height - notMovedPositionedItem.frame.height
                        notMovedPositionedItem.frame.height = height
                        yOffset += currentHeightDifference
                    }
                    else -> Unit
                }
            }
        }
    }

    /**
     * Sends empty values without clearing the cache or source, so a later load with an unchanged
     * source can still be skipped.
     */
    private fun invalidate() {
        imagesSubject.onNext(emptyList())
        val emptyLayoutOutput = LayoutOutput(null, emptyList())
        positionedArticlesSubject.onNext(emptyLayoutOutput)
    }

    /**
     * Changes item height. Note: This method is expected to be used to increase the height of a single
     * item in a row. Should not be used to reduce the height.
     *
     * @param index Index of the cell that should get new height.
     * @param height New height. Note that this height will replace the old one, so pass in the total
     *               height.
     */
    fun changeItemHeight(index: NewsListIndex, height: Double) {
        // This runs on the layout executor, so it is ordered after any layout in progress and
        // mutates the cached frames in place.
        executor.execute {
            val layoutOutputCache = layoutOutputCache ?: return@execute
            var yOffset = 0.0
            layoutOutputCache.positionedItems.forEachIndexed { currentIndex, row ->
                row.forEach { item ->
                    if (currentIndex == index.row) {
                        if (row.size > 1) {
                            Log.error("This method should only used to increase the height of single item in a row")
                        }
                        // The offset applies to later rows only. For example, growing row 3 from
                        // 100 to 140 shifts every item in rows 4 and up by 40. With several items
                        // in the row, the last item's difference is the one kept.
                        yOffset = height - item.positionedItem.frame.height
                        item.positionedItem.frame.height = height
                    } else if (currentIndex > index.row) {
                        item.positionedItem.frame.y += yOffset
                    }
                }
            }
            positionedArticlesSubject.onNext(layoutOutputCache)
        }
    }

    fun getImagesObservable(): Observable<List<DisplayItem.Image>> {
        return imagesSubject
    }

    fun getPositionedArticles(): Observable<LayoutOutput> {
        return positionedArticlesSubject
    }

    fun getSkipLayoutObservable(): Observable<Unit> {
        return skipLayoutSubject
    }
}
