/*
 * Sets up the reader for one news article: it builds a WebView holder and starts a local HTTP
 * server that serves the article content. It also builds the paywall controller around both and
 * connects the web view's gallery and sign-in events to screens. Property initializers and init
 * blocks run in textual order, so the server is started before the paywall controller reads its
 * port. Callers then use load to show the article and send page-view analytics, onPause to close
 * the current page view, and onDestroy to tear everything down. All subscriptions share
 * disposeBag.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTracker
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTrackerHolder
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.news.analytics.PageViewAnalyticsEventWriter
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.rxjava.disposables.CompositeDisposable
import java.util.concurrent.Executors

internal class NewsArticleReaderController(
    private val context: Activity,
    private val view: View,
    private val meterContainerView: ViewGroup,
    private val overlayContainer: ViewGroup,
    private val article: NewsArticle,
    private val sectionName: String,
    private val navigationSource: PageViewEventListener.PageViewEventNavigationSource,
    userProfile: UserProfile,
    newsArticlesDisplayConfiguration: NewsArticlesDisplayConfiguration,
) {
    /**
     * Holds every subscription made in the second init block, so that onDestroy can dispose them
     * together.
     */
    private val disposeBag: CompositeDisposable = CompositeDisposable()

    private val httpEventProcessor: WebViewHttpEventProcessor = WebViewHttpEventProcessor()
    private val eventListener: PageViewAnalyticsEventWriter = PageViewAnalyticsEventWriter()

    /**
     * One WebView holder per controller, keyed by the article's publisherId; user zoom comes from
     * the display configuration.
     */
    val webViewWrapper: WebViewHolder = ArticleWebViewFactory(
        context,
        newsArticlesDisplayConfiguration.allowWebViewUserZoom,
    ).createWebViewWrapper(article.publisherId)

    /**
     * Read once at construction. When it is null, sendAnalytics still fetches the feed article but
     * does nothing with its analytics data.
     */
    val previousAnalyticsDataTracker: PreviousScreenAnalyticsDataTracker? = PreviousScreenAnalyticsDataTrackerHolder.INSTANCE.getTracker()

    /**
     * assetsDir is a lambda, so the asset pack is looked up when the server asks rather than now.
     * Without a factory, the MRAID provider is a lambda that returns null. The server gets its own
     * single-thread scheduled executor.
     */
    val httpServer: NewsArticleHttpServer = NewsArticleHttpServer(
        assetsDir = { AssetPackHolder.getAssetPack()?.assetsDir },
        mraidFileProvider = NewsFeedProviderFactoryHolder.factory?.mraidFileProvider ?: { null },
        executor = Executors.newSingleThreadScheduledExecutor(),
        callbackExecutor = ExecutorPool.getCpuExecutor(),
        newsConfig = userProfile.appConfig?.newsConfig,
    )

    init {
        // The server must be listening before its port is handed to the paywall controller.
        httpServer.start()
    }

    /**
     * listeningPort is read once here and passed as a plain value.
     */
    val paywallController: NewsArticleReaderPaywallController =
        NewsArticleReaderPaywallController(
            context = context,
            article = article,
            httpServer = httpServer,
            httpServerPort = httpServer.listeningPort,
            webViewHolder = webViewWrapper,
            meterContainerView = meterContainerView,
            overlayContainer = overlayContainer,
            newsArticlesDisplayConfiguration = newsArticlesDisplayConfiguration,
        )

    private val articleWebViewListener: ArticleWebViewListener = ArticleWebViewListener(
        context = context,
        view = view,
        overlayContainer = overlayContainer,
        httpServer = httpServer,
    )

    init {
        // An article that becomes accessible after the paywall is first shown is then logged as an
        // ordinary page view, the same call as the no-overlay branch in sendAnalytics.
        paywallController.articleBecameAccessibleListener
            .subscribe { onNavigatedToArticle() }
            .disposeIn(disposeBag)

        // Each event destructures into image URLs, the start index and the feed article. The URLs
        // are copied into an ArrayList for newInstance.
        articleWebViewListener.openGalleryObservable
            .subscribe { (imageUrls, imageIndex, feedArticle) ->
                val fragment = PhotoGalleryFragment.newInstance(
                    ArrayList(imageUrls),
                    imageIndex,
                    feedArticle,
                    sectionName,
                    "article",
                )

                Provider.getLibraryFragmentPresenter().last { presenter ->
                    presenter.pushFragment(fragment, "photo_gallery")
                }
            }
            .disposeIn(disposeBag)

        // A sign-in request from the page opens the paywall sign-in with no extra parameters.
        articleWebViewListener.openSignInObservable
            .subscribe { paywallController.showPaywallSignIn(emptyMap()) }
            .disposeIn(disposeBag)

        // Uses the same shouldBeLoadedFromExternalUrl check as load, so the WebView setup and the
        // URL chosen in load agree.
        configureArticleMraidWebViewWrapper(
            webViewHolder = webViewWrapper,
            publisherId = article.publisherId,
            contentHash = article.contentHash,
            isArticleLoadedFromLink = article.shouldBeLoadedFromExternalUrl(),
            webViewListener = articleWebViewListener,
            httpEventProcessor = httpEventProcessor,
        )
    }

    /**
     * The subscriptions are disposed before the analytics writer is closed, so no paywall or web
     * view callback can log a page view after onClose.
     */
    fun onDestroy() {
        httpServer.stop()
        paywallController.onDestroy()
        disposeBag.dispose()
        eventListener.onClose()
    }

    /**
     * Ends the current page view only; the server, WebView and subscriptions stay alive.
     */
    fun onPause() {
        eventListener.onClose()
    }

    // Load article into the WebView.
    fun load() {
        if (article.shouldBeLoadedFromExternalUrl()) {
            // An external article with no URL returns here, so neither the paywall update nor
            // analytics runs.
            val contentExternalUrl = article.contentExternalUrl ?: return
            // Without a decorator, the raw external URL is loaded unchanged.
            val url = UrlAnalyticsDecoratorHolder.decorator()?.decorateUrl(contentExternalUrl) ?: contentExternalUrl
            // The load is queued on the main looper rather than run inline, so the WebView call
            // always happens on the main thread.
            AndroidVersionUtils.mainLooperHandler().postDelayed(0L) { webViewWrapper.webView.loadUrl(url) }
        } else {
            AndroidVersionUtils.mainLooperHandler().postDelayed(0L) {
                // The URL is built inside the posted block from the server's current port. baseUrl
                // is set before loadUrl so the holder knows the origin of the page it loads.
                val contentUrl = NewsArticleHttpUrlFactory.articleUrl(httpServer.listeningPort, article.publisherId, article.contentHash)
                webViewWrapper.baseUrl = contentUrl
                webViewWrapper.webView.loadUrl(contentUrl)
            }
        }

        // Runs right away, without waiting for the queued WebView load.
        paywallController.updatePaywallForArticle(article)

        sendAnalytics()
    }

    private fun sendAnalytics() {
        // For example, if only meterOverlayFile is set, isOverlayShowing is true and an overlay
        // page view is written. If meterOverlayFile, paywallOverlayFile and paywallFile are all
        // null, a normal page view is written.
        paywallController.paywallViewModelProvider
            .viewModel(article)
            .subscribeBy(
                onSuccess = { viewModel ->
                    val isPaywallOverlayShowing = viewModel.meterOverlayFile != null || viewModel.paywallOverlayFile != null

                    val isPaywallShowing = viewModel.paywallFile != null

                    // Any overlay or paywall file counts as a page shown with an overlay.
                    val isOverlayShowing = isPaywallOverlayShowing || isPaywallShowing

                    if (isOverlayShowing) {
                        eventListener.onNavigatedToPageWithOverlay(article)
                    } else {
                        onNavigatedToArticle()
                    }
                },
            )

        // A separate fetch passes the feed article's analytics data to the previous-screen
        // tracker. A failure is only logged.
        Provider.getNewsNetworking().last { newsNetworking ->
            newsNetworking.articleFeedArticle(article).subscribeBy(
                onError = { throwable -> Log.warn("Failed to fetch article for $article: $throwable") },
                onSuccess = { feedArticle ->
                    previousAnalyticsDataTracker?.userDidNavigateToScreenWithAnalyticsData(feedArticle.analyticsData)
                },
            )
        }
    }

    /**
     * The gesture is always TAP. When there is no paywall, all three counts become 0 and the
     * consumed flag becomes false.
     */
    private fun onNavigatedToArticle() {
        eventListener.onNavigatedToPage(
            article,
            navigationSource,
            Gesture.TAP,
            sectionName,
            paywallController.paywall?.numberOfRemainingFreeArticles ?: 0,
            paywallController.paywall?.numberOfUsedFreeArticles ?: 0,
            paywallController.paywall?.numberOfFreeArticlesForPeriod ?: 0,
            paywallController.paywall?.paymeterConsumedByArticle(article) ?: false,
        )
    }
}
