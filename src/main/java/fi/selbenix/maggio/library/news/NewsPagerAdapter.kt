/*
 * Supplies the swiper's pages from the entries in fragmentArticles. Article entries become web
 * view holders, reused from a pool where possible; each holder's article is fetched in a coroutine
 * and then loaded on the main looper. Slot-ad entries become AdViews built from flights that
 * updateAds picks ahead of time, driven by the current page index from followCurrentPage. The set
 * webViewHolders acts as the record of live pages: delayed loads check it before loading,
 * onDidRemovePage moves holders from it into the recycle pool, and invalidate clears it.
 * setHttpServer provides the port used in local article URLs.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.View
import android.webkit.WebChromeClient
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.AdView
import fi.selbenix.ads.KeyValueStore
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.ads.SlotAdFlight
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.news.paywall.PaywallMeterOverlay
import fi.selbenix.maggio.library.news.paywall.ViewModel
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.rxjava.Single
import fi.selbenix.swiper.Swiper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch

/**
 * The paywall meter overlay is created only when both paywallInfoProvider and listener are given;
 * otherwise paywallMeterOverlay stays null and paywall adjustments do nothing.
 */
internal class NewsPagerAdapter(
    private val context: Context,
    internal val webViewListener: WebViewListener,
    private val dataSetListener: DataSetListener,
    private val iapContext: PaywallIapContext,
    private val fragmentArticles: NewsArticleFragmentArticles,
    private val adManager: AdManager,
    allowWebViewUserZoom: Boolean,
    accessInformation: Single<String>,
    paywallInfoProvider: PaywallInfoProvider? = null,
    listener: PaywallMeterOverlay.Listener? = null,
    private val scope: CoroutineScope
) : Swiper.DataSource {
    private val articleWebViewFactory = ArticleWebViewFactory(context, allowWebViewUserZoom)
    /**
     * Holders currently attached to pages. Posted loads check membership here so that a holder
     * removed in the meantime is not loaded.
     */
    private val webViewHolders: MutableSet<WebViewHolder> = HashSet()
    /**
     * Pool of holders released by onDidRemovePage. createWebView takes the oldest one first.
     */
    private val recycledWebViewHolders: MutableList<WebViewHolder> = ArrayList()
    private val globalKeyValueStore: KeyValueStore
    internal val httpEventProcessor = WebViewHttpEventProcessor()
    private var httpServer: NewsArticleHttpServer? = null
    private var dataSourceListener: Swiper.DataSource.Listener? = null
    /**
     * Flights keyed by page index. updateAds fills this, and getContentForPage reads it for
     * slot-ad pages at the same index.
     */
    @SuppressLint("UseSparseArrays")
    private val adFlights = LinkedHashMap<Int, SlotAdFlight>()
    /**
     * Ad views keyed by page index. They receive didAppear and didDisappear as pages change, and
     * invalidate disposes them.
     */
    @SuppressLint("UseSparseArrays")
    private val adViews = LinkedHashMap<Int, AdView>()
    /**
     * Fetch coroutine for each holder, kept so that onDidRemovePage can cancel the fetch when the
     * page goes away.
     */
    private val articleJobs = HashMap<WebViewHolder, Job>()
    /**
     * Article identification for each holder, used by mraidWebViewWrapperAtIndex to match by
     * content hash.
     */
    private val holderArticles = HashMap<WebViewHolder, NewsArticleIdentification>()
    /**
     * Stays null until the followed flow emits its first non-null index; updateAds returns early
     * while it is null.
     */
    private var currentPageIndex: Int? = null
    private var currentPageCollectorJob: Job? = null
    private val loginStateProvider: ProviderSingleWrapper<LoginStateProvider>
    var paywallMeterOverlay: PaywallMeterOverlay? = null
        private set

    init {
        globalKeyValueStore = Maggio.getGlobalKeyValueStore(context)
        loginStateProvider = Provider.loginStateProvider
        if (paywallInfoProvider != null && listener != null) {
            paywallMeterOverlay = PaywallMeterOverlay(
                context,
                globalKeyValueStore,
                paywallInfoProvider,
                listener,
                iapContext,
                accessInformation
            )
        }
    }

    /**
     * Cancels any earlier collector so that only one flow drives ad updates. Duplicates are
     * filtered before nulls are dropped, so the sequence 0, null, 0 calls handlePage(0) twice,
     * while 0, 0 calls it once.
     */
    fun followCurrentPage(flow: SharedFlow<Int?>) {
        fun handlePage(index: Int) {
            // The ad on the newly shown page is told it appeared before flights for the pages
            // ahead are prepared.
            adViews[index]?.didAppear()
            updateAdsAfterShowingPageAtIndex(index)
        }

        currentPageCollectorJob?.cancel()
        currentPageCollectorJob = scope.launch {
            flow.distinctUntilChanged().mapNotNull { it }
                .collect { handlePage(it) }
        }
    }

    /**
     * A reused holder gets its publisherId reassigned. Either way, the web view starts hidden and
     * stays hidden until the article fetch succeeds.
     */
    private fun createWebView(publisherId: String): WebViewHolder {
        val webView: WebViewHolder = if (recycledWebViewHolders.isNotEmpty()) {
            recycledWebViewHolders.removeAt(0).apply { this.publisherId = publisherId }
        } else {
            articleWebViewFactory.createWebViewWrapper(publisherId)
        }
        webView.containerView.setBackgroundColor(Color.WHITE)
        webView.webView.visibility = View.GONE
        return webView
    }

    override fun getPageCount(): Int {
        return fragmentArticles.entries().size
    }

    override fun getContentForPage(position: Int, context: Context): View {
        // pageCount is the property form of getPageCount(). An out-of-range position gets a blank
        // view instead of throwing.
        if (position >= pageCount) {
            Log.error("No article for this position.")
            return View(this.context)
        }
        // This is called for every in-range position, whether the entry is an article or a slot
        // ad.
        fragmentArticles.didShowEntryAt(position)
        val entry = fragmentArticles.entries()[position]
        return when (entry) {
            is NewsArticleFragmentArticles.SwiperEntry.Article -> {
                val webView = createWebView(entry.article.publisherId)
                holderArticles[webView] = entry.article
                // If the fetch throws, the coroutine ends here and the web view stays GONE.
                articleJobs[webView] = scope.launch {
                    val article: NewsArticleFeedArticle =
                        try {
                            entry.articleFeedArticle()
                        } catch (t: Throwable) {
                            Log.error("Error fetching article for entry $entry: $t")
                            return@launch
                        }
                    webView.webView.visibility = View.VISIBLE
                    if (article.shouldBeLoadedFromExternalUrl()) {
                        configureArticleMraidWebViewWrapper(
                            webView,
                            entry.article.publisherId,
                            entry.article.contentHash,
                            true,
                            webViewListener,
                            httpEventProcessor
                        )
                        // Without an external URL, the coroutine returns before webView.article is
                        // set, so modifyViewsIfNeededByPaywall skips this holder.
                        val externalUrl = article.contentExternalUrl ?: return@launch
                        val analyticsDecorator = UrlAnalyticsDecoratorHolder.decorator()
                        // If no decorator is registered, or it returns null, the undecorated URL
                        // is used.
                        val urlString = analyticsDecorator?.decorateUrl(externalUrl) ?: externalUrl
                        loadLinkAfterDelay(webView, urlString)
                    } else {
                        configureArticleMraidWebViewWrapper(
                            webView,
                            entry.article.publisherId,
                            entry.article.contentHash,
                            false,
                            webViewListener,
                            httpEventProcessor
                        )
                        loadArticleAfterDelay(webView, entry.article)
                    }
                    // This is set last, after loading has been scheduled. Paywall adjustments act
                    // only on holders whose article is non-null.
                    webView.article = article
                }

                // The listener is removed again in onDidRemovePage and in invalidate.
                loginStateProvider.get {
                    it.addLoginStateListener(webView)
                }
                webViewHolders.add(webView)
                webView.containerView
            }
            is NewsArticleFragmentArticles.SwiperEntry.SlotAd -> {
                // A flight exists only if updateAds has already prepared this exact index;
                // otherwise a white placeholder is shown.
                val flight = adFlights[position]
                if (flight != null) {
                    AdView(context).apply {
                        setBackgroundColor(Color.BLACK)
                        configure(flight, null)
                        adViews.put(position, this)
                    }
                } else {
                    Log.warn("No flight found for slot ad at $position")
                    View(context).apply { setBackgroundColor(Color.WHITE) }
                }
            }
        }
    }

    /**
     * Posting with zero delay runs the load after the current main-looper work finishes. The
     * membership check drops the load if the page was removed before then.
     */
    private fun loadLinkAfterDelay(webView: WebViewHolder, s: String) {
        val handler = AndroidVersionUtils.mainLooperHandler()
        handler.postDelayed(
            {
                if (webViewHolders.contains(webView)) {
                    webView.webView.loadUrl(s)
                }
            }, 0
        )
    }

    /**
     * The port is read when the posted block runs, not when it is posted. Before any server is
     * set, port 0 goes into the URL.
     */
    internal fun loadArticleAfterDelay(holder: WebViewHolder, articleId: NewsArticleIdentification) {
        val handler = AndroidVersionUtils.mainLooperHandler()
        handler.postDelayed(0) {
            if (webViewHolders.contains(holder)) {
                val url = NewsArticleHttpUrlFactory.articleUrl(
                    httpServer?.listeningPort ?: 0, articleId.publisherId,
                    articleId.contentHash
                )
                // baseUrl records the local article URL being loaded.
                holder.baseUrl = url
                holder.webView.loadUrl(url)
            }
        }
    }

    /**
     * After this, any load that is still posted finds its holder missing from webViewHolders and
     * does nothing.
     */
    fun invalidate() {
        for (view in webViewHolders) {
            loginStateProvider.get { it.removeLoginStateListener(view) }
        }
        webViewHolders.clear()
        articleJobs.clear()
        holderArticles.clear()
        for (adView in adViews.values) {
            adView.dispose()
        }
        adViews.clear()
    }

    private fun getHolderForView(view: View): WebViewHolder? {
        // Matches by reference identity against each holder's container view.
        return webViewHolders.firstOrNull { view === it.containerView }
    }

    /**
     * Runs only when an overlay exists, and only for live holders whose article has been set.
     */
    fun modifyViewsIfNeededByPaywall(viewModel: ViewModel) {
        paywallMeterOverlay?.let { overlay ->
            for (holder in webViewHolders) {
                val article = holder.article ?: continue
                overlay.adjustViewsForPaywall(
                    viewModel,
                    holder.containerView,
                    article
                )
            }
        }
    }

    interface WebViewListener {
        fun photoGalleryUrlIntercepted(url: String, publisherId: String, articleId: String?): Boolean
        fun onLinkClicked(url: String, publisherId: String, articleId: String?)
        fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback)
        fun onHideCustomView()
        fun onSetSwipingEnabled(enabled: Boolean)
        fun onOpenSignIn()
    }

    interface DataSetListener {
        fun dataSetUpdated()
    }

    fun mraidWebViewWrapperAtIndex(index: Int): MraidWebViewWrapper? {
        val entries = fragmentArticles.entries()
        if (entries.isEmpty()) {
            return null
        }
        if (index < 0 || index >= entries.size) {
            return null
        }
        val entry = entries[index]
        if (entry !is NewsArticleFragmentArticles.SwiperEntry.Article) {
            return null
        }
        // Matches by publisherId and content hash, so the holder showing that article is returned.
        return webViewHolders.firstOrNull {
            it.publisherId == entry.article.publisherId &&
                holderArticles[it]?.contentHash == entry.article.contentHash
        }?.mraidWebViewWrapper
    }

    /**
     * Only views tagged maggio_webview are reset and returned to the pool. The job is cancelled,
     * loading is stopped and a blank page is loaded so the reused web view shows no stale content.
     * The ad view at this index is told it disappeared regardless of the tag.
     */
    override fun onDidRemovePage(view: View, index: Int) {
        if (view.tag == R.id.maggio_webview) {
            val holder = getHolderForView(view)
            if (holder != null) {
                webViewHolders.remove(holder)
                articleJobs.remove(holder)?.cancel()
                holderArticles.remove(holder)
                holder.progressBar.visibility = View.INVISIBLE
                holder.webView.stopLoading()
                holder.webView.loadUrl("about:blank")
                // Resetting this lets the next article loaded into the reused holder count as its
                // first URL.
                holder.initialUrlLoaded = false
                recycledWebViewHolders.add(holder)

                loginStateProvider.get {
                    it.removeLoginStateListener(holder)
                }
            }
        }
        val adView = adViews[index]
        adView?.didDisappear()
    }

    override fun setListener(listener: Swiper.DataSource.Listener?) {
        this.dataSourceListener = listener
    }

    fun setHttpServer(httpServer: NewsArticleHttpServer) {
        // Both listeners are notified before the server is stored. Loads they trigger still see
        // the server if their posted blocks run after this method returns.
        dataSetListener.dataSetUpdated()
        dataSourceListener?.onDataChanged()
        this.httpServer = httpServer
        paywallMeterOverlay?.httpServer = httpServer
    }

    fun updateAds() {
        if (currentPageIndex == null) return
        val onScreen = currentPageIndex!!
        // The window covers the page on screen plus ten ahead, so eleven pages in total.
        val preparePagesAhead = 10

        // Slot ads without a flight are removed, shifting the indexes of the following entries
        var removed = 0
        for ((index, article) in fragmentArticles.entries().withIndex()) {
            // Example: with onScreen 2 and entries [A, A, S(x), A, S(y)], S(x) at index 2 gets no
            // flight and is removed. The A at index 3 then maps to adjusted index 2 and is
            // skipped, and S(y) at index 4 maps to 3, so its flight is stored under 3.
            val adjustedIndex = index - removed
            if (adjustedIndex < onScreen || adjustedIndex > onScreen + preparePagesAhead) continue
            if (article is NewsArticleFragmentArticles.SwiperEntry.Article) continue
            if (article is NewsArticleFragmentArticles.SwiperEntry.SlotAd) {
                // Indexes that already have a flight are not requested again, so one flight is
                // kept per slot position.
                if (adFlights[adjustedIndex] == null) {
                    val flight = adManager.nextFlightForSlot(article.slotName)
                    if (flight != null) {
                        adFlights[adjustedIndex] = flight
                    } else {
                        removed++
                        fragmentArticles.removeEntry(adjustedIndex)
                    }
                }
            }
        }
    }

    /**
     * The index is recorded first because updateAds reads it to set its window.
     */
    private fun updateAdsAfterShowingPageAtIndex(index: Int) {
        currentPageIndex = index
        updateAds()
    }
}
