/*
 * Hosts one feed list on screen. A feed from setViewModel or onFeedUpdated goes to layoutFeed,
 * which hands the feed and the current view geometry to the feed styling controller. While the
 * view has appeared, each changed-layout signal from the layout view provider triggers
 * reloadItems. That method rebuilds all item views and row scroll controllers from the delegate's
 * frames. publishVisibleArticles reports the on-screen articles after each scroll and reload.
 * Subscriptions made in init last until onDestroyView, and those made in viewDidAppear last until
 * viewDidDisappear.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.n3k.ConfigSelectorHolder
import fi.selbenix.maggio.library.n3k.FeedStylingControllerHolder
import fi.selbenix.maggio.library.n3k.LayoutExtensionsKt
import fi.selbenix.maggio.library.n3k.LayoutOutput
import fi.selbenix.maggio.library.n3k.ListPositionedItem
import fi.selbenix.maggio.library.n3k.LayoutRect
import fi.selbenix.maggio.library.n3k.Size
import fi.selbenix.maggio.library.n3k.ViewExtensionsKt
import fi.selbenix.maggio.library.n3k.ViewInfo
import fi.selbenix.maggio.library.n3k.colorMode
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.NewsListProgressbarAndErrorBinding
import fi.selbenix.maggio.library.ui.SignInCallbacks
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.BehaviorSubject
import fi.selbenix.rxjava.subjects.PublishSubject
import java.lang.ref.WeakReference
import java.net.URL

/**
 * Shows a news feed laid out by News3000 (n3k) in a feed list view: the feed is laid out by the
 * section's feed styling controller, and each laid-out row is shown at its frame, rows wider than
 * the list scrolling sideways. Taps open articles, links or saved-article toggles; pulling down
 * asks for a feed refresh.
 *
 * [view] holds the list's scroll view, content view and refresh container; [id] names the feed
 * styling controller shared by the lists of one section.
 */
class News3000ListController(
    private val context: Context,
    private val newsAccess: NewsAccess,
    private val userProfile: UserProfile,
    private val feedConfiguration: NewsFeedClientConfiguration,
    private val section: String,
    private val groupId: String?,
    id: String,
    val view: View,
    private val feedUrl: String?,
    private val newsFeedProvider: NewsFeedProvider? = null,
    private val isDynamicContent: Boolean = false,
    private val tabGroupId: String? = null,
    private val isPromoListController: Boolean = false,
    private val openRemoteArticleHandler: ((NewsArticle) -> Unit)? = null,
    private val articlePresenterOverride: ((NewsArticle) -> Unit)? = null,
    private val isAuthSection: Boolean = false,
    private val bannerAdViewProvider: FrontSectionBannerAdViewProvider? = null,
) : News3000RowScrollViewController.News3000RowScrollViewControllerDelegate {

    /** Gives the views of the laid-out items; the list asks it again whenever the layout changes. */
    interface News3000ListControllerDelegate {
        /**
         * Positions are given as NewsListIndex(row, item); for a sideways-scrolling row the
         * controller asks with item 0 for the row's background.
         */
        fun scrollableBackground(index: NewsListIndex, newsViewController: News3000ListController): Int?
        fun viewAt(index: NewsListIndex, newsViewController: News3000ListController): NewsItemView
        /**
         * The point is in layout points (pixels divided by density); the tap counts as handled
         * unless the answer is NOT_HANDLED.
         */
        fun didSelectItem(point: fi.selbenix.maggio.library.n3k.LayoutPoint, newsViewController: News3000ListController): SelectionItemAction
        /**
         * One list of frames per row, in layout points; reloadItems uses the row number and the
         * item's position in it as the index passed to viewAt.
         */
        fun itemFrames(newsViewController: News3000ListController): List<List<LayoutRect>>
        fun releaseView(view: NewsItemView, newsViewController: News3000ListController)
    }

    private val scrollView: NestedScrollView = view.findViewById(R.id.m_n3k_content_scroll_view)
    private val contentView: TouchInterceptorFrameLayout = view.findViewById(R.id.m_n3k_content_view)
    private val refreshContainer: SwipeRefreshLayout? = view.findViewById(R.id.m_news_list_refresh_container)
    /**
     * Inflated without attaching; init adds it to the content view, and it survives reloads
     * because removeItemViews removes only item and row views.
     */
    private val progressAndError = NewsListProgressbarAndErrorBinding.inflate(LayoutInflater.from(context), contentView, false)

    /**
     * Pixels per layout point; every conversion between touch, scroll or view sizes and layout
     * rectangles divides or multiplies by it.
     */
    private val density: Double = context.resources.displayMetrics.density.toDouble()
    private val feedStylingController = FeedStylingControllerHolder.INSTANCE.getFeedStylingController(id)
    /**
     * Screen size is given in layout points, e.g. a 1080 px width at density 2.625 gives about
     * 411.4.
     */
    private val imageURLMaker = News3000ImageURLMaker(
        screenSize = Size(
            context.resources.displayMetrics.widthPixels / density,
            context.resources.displayMetrics.heightPixels / density,
        ),
        screenScale = Helpers.getDisplayDpiScaleCeiled(context),
    )
    private val layoutViewProvider = News3000LayoutViewProvider(
        context,
        imageURLMaker,
        feedStylingController,
        ::articleTapped,
        ::urlTapped,
        bannerAdViewProvider,
    )
    /**
     * Starts as the layout view provider and is held weakly, so each use checks for null and a
     * cleared reference makes reloadItems return without changes.
     */
    private var delegate: WeakReference<News3000ListControllerDelegate> = WeakReference(layoutViewProvider)

    private val disposeBag = CompositeDisposable()
    /**
     * Replaced on each viewDidAppear because viewDidDisappear disposes the previous one.
     */
    private var appearedDisposeBag = CompositeDisposable()

    private val requestFeedRefreshSubject = PublishSubject.create<Unit>()
    private val externalUrlOpenSubject = PublishSubject.create<URL>()
    private val visibleNewsArticlesSubject = BehaviorSubject.create<Collection<NewsArticle>>()

    /** Emits when the user pulls the list down to refresh it. */
    val requestFeedRefreshObservable: Observable<Unit> = requestFeedRefreshSubject

    /** Emits the address of each tapped article that is read in the external browser. */
    val externalUrlOpenObservable: Observable<URL> = externalUrlOpenSubject

    /** The articles whose items are at least partly on screen, after each scroll or layout. */
    val visibleNewsArticlesObservable: Observable<Collection<NewsArticle>> = visibleNewsArticlesSubject

    private var viewModel: ViewModel? = null
    private var feed: NewsFeed? = null
    private val itemViews = mutableListOf<NewsItemView>()
    private val rowControllers = mutableListOf<News3000RowScrollViewController>()
    /**
     * The frames from the last reloadItems, kept so row scroll controllers can read their own row
     * through itemFrames.
     */
    private var rows: List<List<LayoutRect>> = emptyList()
    /**
     * The last positioned output of the styling controller; until one arrives,
     * publishVisibleArticles publishes nothing.
     */
    private var layoutOutput: LayoutOutput? = null

    init {
        feedStylingController.adStorage = bannerAdViewProvider?.bannerAdViews
        contentView.addView(progressAndError.root)
        // Touch coordinates are converted from pixels to layout points before hit testing; a null
        // event, a missing delegate or a NOT_HANDLED answer leaves the tap unhandled.
        contentView.tapHandler = { event ->
            event != null && delegate.get()?.didSelectItem(
                LayoutRect.point(event.x / density, event.y / density),
                this,
            ).let { it != null && it != SelectionItemAction.NOT_HANDLED }
        }
        refreshContainer?.setOnRefreshListener { requestFeedRefreshSubject.onNext(Unit) }
        scrollView.setOnScrollChangeListener { _: NestedScrollView, _: Int, _: Int, _: Int, _: Int ->
            publishVisibleArticles()
        }
        // This only stores the output for visibility reporting; the views are rebuilt on the
        // layout view provider's signal.
        feedStylingController.getPositionedArticles()
            .subscribe { layoutOutput = it }
            .let(disposeBag::add)
        feedStylingController.getImagesObservable()
            .subscribe { images -> PicassoCacheWarmer.precacheImages(images.mapNotNull(imageURLMaker::urlForImage)) }
            .let(disposeBag::add)
    }

    fun getViewModel(): ViewModel? = viewModel

    /**
     * Shows the progress bar or the loading failure text as the model says, and lays out the
     * model's feed when it has one.
     */
    fun setViewModel(viewModel: ViewModel) {
        this.viewModel = viewModel
        progressAndError.mNewsProgressbar.visibility = if (viewModel.isProgressBarVisible) View.VISIBLE else View.GONE
        progressAndError.mNewsLoadingFailed.visibility = if (viewModel.isLoadingFailedViewVisible) View.VISIBLE else View.GONE
        progressAndError.root.visibility =
            if (viewModel.isProgressBarVisible || viewModel.isLoadingFailedViewVisible) View.VISIBLE else View.GONE
        refreshContainer?.isRefreshing = viewModel.isRefreshing
        val newsFeed = viewModel.newsFeed
        // The feed is laid out only while the grid is visible; a model that shows progress or an
        // error leaves the earlier item views in place.
        if (viewModel.isGridViewVisible && newsFeed != null) {
            onFeedUpdated(newsFeed)
        }
    }

    /** Lays out the feed; the styling controller skips the work when nothing changed. */
    fun onFeedUpdated(newsFeed: NewsFeed?) {
        feed = newsFeed
        // A new feed ends any pull-to-refresh spinner, even if the model said it was refreshing.
        refreshContainer?.isRefreshing = false
        layoutFeed(forceRelayout = false)
    }

    fun cancelRefreshing() {
        refreshContainer?.isRefreshing = false
    }

    fun scrollToTop() {
        scrollView.smoothScrollTo(0, 0)
    }

    fun setBackgroundColor(color: Int) {
        view.setBackgroundColor(color)
    }

    /** A new width or color mode needs a new layout. */
    fun onConfigurationChanged(newConfig: Configuration) {
        // Posted to the view's queue rather than run now, so the relayout happens after this
        // configuration-change call returns.
        contentView.post { layoutFeed(forceRelayout = true) }
    }

    fun viewDidAppear() {
        layoutViewProvider.viewDidAppear()
        appearedDisposeBag = CompositeDisposable()
        // Layouts are published on the layout thread; the views are set on the UI thread.
        layoutViewProvider.positionedArticlesChangedObservable
            .observeOn(UiScheduler.scheduler)
            .subscribe { reloadItems() }
            .let(appearedDisposeBag::add)
        // Builds the views at once from the frames already available, without waiting for the next
        // layout change.
        reloadItems()
    }

    fun viewDidDisappear() {
        appearedDisposeBag.dispose()
        layoutViewProvider.viewDidDisappear()
    }

    fun onDestroyView() {
        // Releases the item views to the delegate first, then ends the subscriptions made in init.
        removeItemViews()
        disposeBag.dispose()
    }

    private fun layoutFeed(forceRelayout: Boolean) {
        val newsFeed = feed ?: return
        if (contentView.width == 0) {
            // Not measured yet: the width decides the layout, so wait for the first layout pass.
            contentView.post { layoutFeed(forceRelayout) }
            return
        }
        // Without a layout spec or an asset pack, the feed stays unlaid and only a warning is
        // logged; this call is not retried.
        val layoutSpec = ConfigSelectorHolder.currentValueObservable.value?.layoutSpec ?: run {
            Log.warn("No News3000 layout specification, feed ${feedConfiguration.url} not laid out")
            return
        }
        val assetAccess = AssetPackHolder.getCachingAssetAccess() ?: run {
            Log.warn("No asset pack, feed ${feedConfiguration.url} not laid out")
            return
        }
        // The viewport is the content width by the scroll view's visible height, both in layout
        // points; e.g. 1080 by 1800 px at density 3 gives 360 by 600.
        val viewInfo = ViewInfo(
            context.colorMode(),
            density,
            LayoutRect(0.0, 0.0, contentView.width / density, scrollView.height / density),
        )
        feedStylingController.setNewViewInfo(viewInfo)
        // Missing visible items become an empty array; the last map gives the layout this list's
        // feed URL when set, else the configured one, and the section.
        feedStylingController.load(
            newsFeed.visibleItems ?: emptyArray(),
            newsFeed.contentHash ?: "",
            newsFeed.section,
            layoutSpec,
            assetAccess,
            context.resources.configuration.fontScale.toDouble(),
            viewInfo,
            forceRelayout,
            mapOf("feed" to (feedUrl ?: feedConfiguration.url), "section" to section),
        )
    }

    /** Puts a view at the frame of each laid-out item; rows wider than the list get a sideways scroll view. */
    private fun reloadItems() {
        val delegate = delegate.get() ?: return
        // Every reload starts from nothing, with all previous item views and row controllers
        // released first.
        removeItemViews()
        rows = delegate.itemFrames(this)
        val listWidth = contentView.width / density
        var height = 0.0
        rows.forEachIndexed { rowIndex, row ->
            if (row.isEmpty()) return@forEachIndexed
            // The union of a row's frames gives its vertical extent and its right edge; the
            // content height becomes the largest bottom edge over all rows.
            val union = row.reduce { a, b -> a.union(b) }
            height = maxOf(height, union.maxY)
            // Half a point of slack keeps rounding from making a fitting row scroll; with a
            // 360-point list, a row ending at 360.4 stays in place and one ending at 361 scrolls.
            if (union.maxX > listWidth + 0.5) {
                val rowController = News3000RowScrollViewController(context)
                rowController.delegate = WeakReference(this)
                contentView.addView(rowController.scrollView)
                // The row's scroll view spans the list's width at the row's own height; the row
                // controller then places the items inside it and reads its frames back through
                // itemFrames.
                LayoutExtensionsKt.setFrame(rowController.scrollView, LayoutRect(0.0, union.y, listWidth, union.height))
                rowController.setRowData(row, rowIndex)
                rowController.reloadItems()
                rowControllers.add(rowController)
            } else {
                // A row that fits adds each delegate view straight into the content view, indexed
                // by row and item position.
                row.indices.forEach { itemIndex ->
                    val itemView = delegate.viewAt(NewsListIndex(rowIndex, itemIndex), this)
                    contentView.addView(itemView)
                    itemViews.add(itemView)
                }
            }
        }
        val params = contentView.layoutParams
        // The content height goes back to pixels and is truncated, e.g. 812.4 points at density 2
        // gives 1624 px, so the scroll view can reach the last row.
        params.height = (height * density).toInt()
        contentView.layoutParams = params
        // Republished because the items under the viewport may have changed with the new layout.
        publishVisibleArticles()
    }

    private fun removeItemViews() {
        val delegate = delegate.get()
        // Even without a delegate, the views are still detached and the lists cleared.
        itemViews.forEach { itemView ->
            ViewExtensionsKt.removeFromParent(itemView)
            delegate?.releaseView(itemView, this)
        }
        itemViews.clear()
        rowControllers.forEach {
            it.prepareForReuse()
            it.removeFromParent()
        }
        rowControllers.clear()
    }

    /** The articles whose laid-out items overlap the part of the list on screen. */
    private fun publishVisibleArticles() {
        val rows = layoutOutput?.positionedItems ?: return
        // The viewport in layout points: scrollY 1200 px and height 1800 px at density 3 give 400
        // to 1000; an item counts when its frame overlaps this range strictly, so one ending
        // exactly at 400 is left out.
        val top = scrollView.scrollY / density
        val bottom = top + scrollView.height / density
        val articles = rows.flatten().mapNotNull { item ->
            val frame = item.positionedItem.frame
            (item as? ListPositionedItem.Article)?.takeIf { frame.maxY > top && frame.y < bottom }
                ?.positionedArticle?.articleItem?.articleInfo?.article
        }
        visibleNewsArticlesSubject.onNext(articles)
    }

    /** Opens a tapped article; gives false when it could not be opened. */
    private fun articleTapped(article: Any): Boolean {
        val newsArticle = article as? NewsArticle ?: return false
        // The first handler that applies wins, in this order: the external browser URL, the
        // remote-article handler, the presenter override, then the in-app article fragment.
        newsArticle.externalBrowserUrl?.let { url ->
            externalUrlOpenSubject.onNext(url)
            return true
        }
        openRemoteArticleHandler?.let { handler ->
            handler(newsArticle)
            return true
        }
        articlePresenterOverride?.let { presenter ->
            presenter(newsArticle)
            return true
        }
        // The fragment needs an Activity; a list built with another kind of context cannot open
        // articles this way and reports false.
        val activity = context as? Activity ?: return false
        return NewsArticleFragment.pushNewsArticleFragment(
            activity,
            newsAccess,
            userProfile,
            feedConfiguration.articlesDisplayConfiguration,
            feedConfiguration.adSlotIdentifier,
            LocaleContextHolder.INSTANCE.localeContext,
            activity as? SignInCallbacks,
            PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT,
            newsArticle,
            Provider.paywall.value,
            groupId,
            swipeDisabled = newsArticle.swipeDisabled,
        )
    }

    /** Links are first offered to the app's universal link handling. */
    private fun urlTapped(url: String?): SelectionItemAction {
        if (url == null) return SelectionItemAction.NOT_HANDLED
        // NOT_HANDLED is given when the URL is null or there is no universal link opener; the
        // completion passed is empty.
        return Provider.universalLinkOpener.value?.tryToOpenUniversalLink(url) { } ?: SelectionItemAction.NOT_HANDLED
    }

    /**
     * Row scroll controllers ask through here; their row index is combined with the item position,
     * so the list's delegate sees the same indices as for rows that fit.
     */
    override fun viewAt(index: Int, controller: News3000RowScrollViewController): NewsItemView? =
        delegate.get()?.viewAt(NewsListIndex(controller.rowIndex, index), this)

    override fun releaseView(view: NewsItemView, controller: News3000RowScrollViewController) {
        delegate.get()?.releaseView(view, this)
    }

    /**
     * Rows come from the last reloadItems; an index past them gives no frames rather than failing.
     */
    override fun itemFrames(controller: News3000RowScrollViewController): List<LayoutRect> =
        rows.getOrNull(controller.rowIndex) ?: emptyList()

    override fun scrollableBackground(controller: News3000RowScrollViewController): Int? =
        delegate.get()?.scrollableBackground(NewsListIndex(controller.rowIndex, 0), this)
}
