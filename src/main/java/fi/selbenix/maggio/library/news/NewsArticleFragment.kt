/*
 * Hosts a swipeable pager of news article pages and ties it to the top bar, the paywall, purchases
 * and analytics. onCreate reads the Bundle written by the companion factories and picks either a
 * script-driven or a list-backed article source. It then wires a NewsPagerAdapter, a
 * SwiperViewController and a local NewsArticleHttpServer together, and onCreateView attaches the
 * controller's view and the chosen top bar. Swiper callbacks set currentIndex, and most later work
 * resolves the article at that index asynchronously to refresh the title, top bar, meter strip,
 * paywall overlay and page-view events. Paywall changes and overlay taps come back through the
 * listener methods, which keep the open purchase flow in the single purchaseFlowViewPresenter
 * field.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.google.android.material.appbar.AppBarLayout

import fi.selbenix.ads.AdManager
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.Mutable
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.coroutineSingle
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.valueResult
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.internal.ads.AdManagerHolder
import fi.selbenix.editions.internal.entitlements.JwtProvider
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTracker
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTrackerHolder
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.billing.PurchaseManagerProvider
import fi.selbenix.maggio.library.billing.purchaseWithSubscriptionUpgradeCheck
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.UIEventHelperKt
import fi.selbenix.maggio.library.model.ArticleCloseMode
import fi.selbenix.maggio.library.n3k.ViewExtensionsKt
import fi.selbenix.maggio.library.news.analytics.PageViewAnalyticsEventWriter
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener.PageViewEventNavigationSource
import fi.selbenix.maggio.library.news.analytics.PaywallAnalyticsHelperKt
import fi.selbenix.maggio.library.news.analytics.onArticlesViewClosed
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.news.paywall.PaywallMeterOverlay
import fi.selbenix.maggio.library.news.paywall.PaywallMeterStripView
import fi.selbenix.maggio.library.news.paywall.ViewModel
import fi.selbenix.maggio.library.news.paywall.ViewModelProvider
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.NewsAccessV1ArticleHelpers
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallArticleAccessStateListener
import fi.selbenix.maggio.library.paywall.NewsPaywallStateListener
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.paywall.V1ArticleOpenAccess
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.FrontTabTracker
import fi.selbenix.maggio.library.ui.FrontTabTrackerHolder
import fi.selbenix.maggio.library.ui.OrientationControlActivity
import fi.selbenix.maggio.library.ui.ScreenTracker
import fi.selbenix.maggio.library.ui.ScreenTrackerHolder
import fi.selbenix.maggio.library.ui.SignInCallbacks
import fi.selbenix.maggio.library.ui.SubscriptionRestoreUiNotifier
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.TopBarConfig
import fi.selbenix.maggio.library.ui.manageMiniplayer
import fi.selbenix.maggio.library.ui.setupTopBarInView
import fi.selbenix.maggio.library.ui.view.AppBarScrollingBehavior
import fi.selbenix.maggio.library.ui.view.ToolbarScrollIndicator
import fi.selbenix.maggio.library.util.IUniversalLinkOpener
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.swiper.Swiper
import fi.selbenix.swiper.SwiperView
import fi.selbenix.swiper.SwiperViewController

import java.util.UUID
import java.util.concurrent.Executors

import kotlin.math.max

import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.chromium.net.CronetEngine

/**
 * Serves as the pager's web view, data set and paywall listener, the swiper delegate and the
 * purchase-flow listener at once, so callbacks from all of them land on members of this class and
 * share currentIndex, fragmentArticles and purchaseFlowViewPresenter.
 */
class NewsArticleFragment :
    Fragment(),
    NewsPagerAdapter.WebViewListener,
    Swiper.Delegate,
    NewsPagerAdapter.DataSetListener,
    PaywallInfoProvider,
    NewsPaywallArticleAccessStateListener,
    PurchaseFlowViewPresenter.Listener,
    NewsPaywallStateListener,
    PaywallMeterOverlay.Listener {

    /**
     * Feed source handed to createFragment. When present, it replaces the group's feed for
     * building the swiper content, and the section name used for the access check becomes the
     * fixed "dynamic".
     */
    class DynamicFeedContent(
        val feedUrl: String,
        val feedProvider: NewsFeedProvider,
    )

    /**
     * Locale-aware strings for the close button, the default section title and the offline
     * messages.
     */
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    /**
     * Assigned in onCreate from AdManagerHolder before the pager adapter is built, because the
     * adapter receives it.
     */
    private lateinit var adManager: AdManager
    /**
     * Page-view analytics writer. onPageDidAppear and the metered-access path feed it through
     * analyticsSendOnNavigatedToPage, and onPause and onDestroy close it.
     */
    internal val eventListener = PageViewAnalyticsEventWriter()
    /**
     * Read once when the fragment object is constructed. A null paywall turns off the meter strip
     * and the adapter's paywall listener, and every paymeter count sent to analytics then falls
     * back to zero.
     */
    private val paywall: NewsPaywall? = Provider.paywall.value

    private val newsPaywallHtmlProvider: AssetPackHtmlProvider = AssetPackHtmlProvider.INSTANCE
    private val screenTracker: ScreenTracker = ScreenTrackerHolder.screenTracker
    /**
     * Optional; when present, closeSwiper reports the return to the current section front through
     * it.
     */
    internal val previousAnalyticsDataTracker: PreviousScreenAnalyticsDataTracker? = PreviousScreenAnalyticsDataTrackerHolder.INSTANCE.getTracker()
    /**
     * Null when no saved-articles service is provided; the top bar then gets no Bookmark item and
     * no refresh subscription.
     */
    private val savedArticlesService: SavedArticlesService? = Provider.savedArticlesService.get()?.value
    private lateinit var newsArticlesDisplayConfiguration: NewsArticlesDisplayConfiguration
    /**
     * Receives the context lazily through getContext, so it can be built while the fragment is not
     * yet attached.
     */
    private val subscriptionRestoreUiNotifier = SubscriptionRestoreUiNotifier(::getContext)

    private val productDetailManagerProvider: PurchaseManagerProvider = PurchaseManagerProvider

    /**
     * Builds a paywall view model per article. Page appearance, paywall state changes and access
     * state changes all go through it before calling updatePaywall.
     */
    private val paywallViewModelProvider: ViewModelProvider =
        ViewModelProvider(
            paywall = paywall,
            paywallHtmlProvider = newsPaywallHtmlProvider,
        )

    /**
     * Purchase context shared by the paywall views, the pager adapter and the purchase manager.
     */
    private val paywallIapContext: PaywallIapContext =
        PaywallIapContext(
            restoreIsTriggeredByUser = { true },
        ) { product, isInitialCheck -> subscriptionRestoreUiNotifier.notifyUserIfNeeded(product, isInitialCheck) }

    /**
     * Holds subscriptions tied to the current view: top bar, miniplayer, saved articles, view
     * models and metered-access checks. onDestroyView clears it.
     */
    private val disposeBag = CompositeDisposable()

    /**
     * Created in onCreate from the host activity. Its appConfig decides the navigation mode, the
     * top bar, the script source and the scroll behaviour.
     */
    private var userProfile: UserProfile? = null
    private var toolbarScrollIndicator: ToolbarScrollIndicator? = null
    private var topBarContainer: FrameLayout? = null
    /**
     * Pan progress from the previous onPan call, compared with the new progress to tell the swipe
     * direction.
     */
    private var previousPercent = 0f
    private var titleView: TextView? = null
    internal var shareArticleButton: ImageButton? = null
    /**
     * Title from the arguments that, when set, replaces the section title in updateTitle unless
     * the article counter is shown.
     */
    private var forcedBackTitle: String? = null
    private var paywallMeterStripView: PaywallMeterStripView? = null
    /**
     * Container for overlays; fullscreen video and purchase-flow web views are added here.
     */
    private var overlayContainer: ViewGroup? = null

    /**
     * Article whose metered access was requested; used for analytics once its access state changes
     */
    internal var analyticsRequestedAccessForArticle: NewsArticle? = null

    /**
     * Resolves the feed form of the article through the networking instance from Provider and
     * rebuilds the top bar from it when the result is not null.
     */
    fun updateTopBarWithSectionFeedArticle(
        article: NewsArticle,
    ) {
        Provider.newsNetworking.last { newsNetworking ->
            newsNetworking.articleFeedArticle(article).subscribeBy(
                onSuccess = { feedArticle ->
                    feedArticle?.let {
                        updateTopBarWithArticle(it)
                    }
                },
            )
        }
    }

    /**
     * Rebuilds the buttons top bar for one feed article. It collects the item names to show, the
     * bookmark toggle state and one callback per name, then passes them to updateTopBar. It
     * returns early without a context, a top bar config or a buttons top bar.
     */
    fun updateTopBarWithArticle(articleFeedArticle: NewsArticleFeedArticle) {
        val context = context ?: return
        val topBarConfig = userProfile?.appConfig?.topBarConfig ?: return
        // The buttons top bar that onCreateView made, if any; the other top bar has no buttons.
        val view = topBar ?: return

        val share: () -> Unit = {
            shareWithArticleFeedArticle(articleFeedArticle, context)
        }

        val bookmark: () -> Unit = {
            savedArticlesService?.toggleArticle(articleFeedArticle.publisherId)
        }
        // Callbacks are keyed by the same names as the items, so each button can be matched to its
        // action.
        val actionCallbacks = mapOf("Share" to share, "Bookmark" to bookmark)

        // Example: with a share link and a saved-articles service, the list is ["Share",
        // "Bookmark"]; without a share link only "Bookmark" remains; with neither, no action items
        // are shown.
        val allItems =
            buildList {
                if (articleFeedArticle.shareLinkUrl != null) {
                    add("Share")
                }
                savedArticlesService?.let {
                    add("Bookmark")
                }
            }

        // True only if the service's current saved set contains this publisher id; a missing
        // service or set reads as not bookmarked.
        val bookmarked =
            savedArticlesService?.articles?.value?.contains(articleFeedArticle.publisherId) ?: false
        val toggledStates = mapOf("Bookmark" to bookmarked)

        updateTopBar(topBarConfig, view, allItems, toggledStates, actionCallbacks)
    }

    /**
     * Local HTTP server that is created and started in onCreate and stopped and cleared in
     * onDestroy. Its port is handed to every purchase flow presenter, and the adapter gets the
     * server itself.
     */
    private var httpServer: NewsArticleHttpServer? = null

    /**
     * Set while a web page's fullscreen custom view is shown. The back callback checks it so that
     * it leaves fullscreen instead of closing the articles.
     */
    private var isDisplayingVideoInFullscreen = false
    /**
     * Assigned in onCreate to either the script-driven sequence or the fixed list from the
     * arguments; every index lookup in this class goes through it.
     */
    private lateinit var fragmentArticles: NewsArticleFragmentArticles
    /**
     * Index of the page last reported by onPageDidAppear. It is null until the first page appears,
     * so currentArticle and the paywall actions do nothing before that.
     */
    private var currentIndex: Int? = null

    // views
    private var newsPagerAdapter: NewsPagerAdapter? = null
    /**
     * Created in onCreate and kept across view recreation; its swiperView is reattached in each
     * onCreateView.
     */
    private var swiperController: SwiperViewController? = null
    private var swiperView: SwiperView? = null
    /**
     * The custom view currently shown fullscreen; onHideCustomView removes it from the overlay
     * container.
     */
    private var videoViewContainer: FrameLayout? = null

    /**
     * Created in onCreate and disposed in onDestroy; restores and purchases go through it.
     */
    private var purchaseManager: PurchaseManager? = null

    /**
     * The purchase-flow overlay currently shown, if any. updatePaywallScreen opens no second one
     * while it is set, and the close handlers dispose and clear it.
     */
    private var purchaseFlowViewPresenter: PurchaseFlowViewPresenter? = null
    /**
     * Last navigation gesture. It stays TAP until onPan first sees positive progress and is sent
     * with page-view, close and paymeter analytics.
     */
    private var navigationGesture: Gesture = Gesture.TAP
    private var isUpdatingFrontTabTrackerEnabled: Boolean = true
    private var frontTabTracker: FrontTabTracker? = null
    private var groupId: String? = null
    /**
     * When true, the close button is always shown and the section title is not used as the top bar
     * title.
     */
    private var modal: Boolean = false
    private var accessEntitlements: Array<String>? = null
    private var showArticleCounter: Boolean = false

    /**
     * Set in onCreate from the arguments; reading it before that throws, as for any unset lateinit
     * property.
     */
    internal lateinit var navigationSource: PageViewEventNavigationSource

    private var networkStateProvider: NetworkStateProvider? = null

    /**
     * Looks up the article on the current page and refreshes the top bar from its feed form. A
     * missing index, a failed lookup or a null article leaves the top bar unchanged.
     */
    private suspend fun updateTopBarWithCurrentArticleDoAsync() {
        val index = currentIndex ?: return
        val article =
            try {
                newsArticleAtIndex(index)
            } catch (exception: Throwable) {
                Log.error("Error fetching article at page $index: $exception")
                return
            } ?: return
        updateTopBarWithSectionFeedArticle(article = article)
    }

    fun updateTopBarWithCurrentArticle() {
        // Runs in the view's lifecycle scope, so the lookup stops when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            updateTopBarWithCurrentArticleDoAsync()
        }
    }

    /**
     * Used from onCreateView: draws the initial top bar, then subscribes to the saved-articles
     * stream so every change rebuilds the bar for the current article and keeps the bookmark
     * toggle in step.
     */
    private fun configureTopBar(
        topBarConfig: TopBarConfig,
        view: View,
        allItems: List<String>,
        toggledStates: Map<String, Boolean>,
        actionCallbacks: Map<String, () -> Unit>,
    ) {
        updateTopBar(topBarConfig, view, allItems, toggledStates, actionCallbacks)
        // Refresh the bookmark state whenever the saved articles change
        savedArticlesService?.articles?.subscribe {
            updateTopBarWithCurrentArticle()
        }?.disposeIn(disposeBag)
    }

    /**
     * setupTopBarInView draws the items into the view and makes the back button close the swiper.
     * The returned top bar view goes to manageMiniplayer with the app's miniplayer config, and
     * that subscription stays in disposeBag until the view is destroyed.
     */
    private fun updateTopBar(
        topBarConfig: TopBarConfig,
        view: View,
        allItems: List<String>,
        toggledStates: Map<String, Boolean>,
        actionCallbacks: Map<String, () -> Unit>,
    ) {
        val topBarView =
            setupTopBarInView(
                view,
                topBarConfig,
                allItems,
                toggleState = toggledStates,
                callbacks = actionCallbacks,
                onBackButtonClick = { closeSwiper() },
            )
        manageMiniplayer(
            topBarView,
            userProfile?.appConfig?.miniplayerConfig,
        ).disposeIn(disposeBag)
    }

    // lifecycles

    override fun onDestroyView() {
        super.onDestroyView()

        // Stops subscriptions that would otherwise touch views of the destroyed layout.
        disposeBag.clear()

        // The swiper view belongs to swiperController, which outlives the view. Detaching it lets
        // the next onCreateView add it to a new container, because a view can have only one
        // parent.
        swiperView?.let { ViewExtensionsKt.removeFromParent(it) }
        swiperView = null
        toolbarScrollIndicator = null
        topBarContainer = null
        titleView = null
        shareArticleButton = null
        paywallMeterStripView = null
        overlayContainer = null
    }

    override fun onDestroy() {
        // Teardown order: stop paywall callbacks first, then the server, analytics and purchase
        // manager, and finally invalidate the adapter before the references are dropped.
        paywall?.removeStateListener(this)
        httpServer?.stop()
        eventListener.onClose()
        purchaseManager?.dispose()
        newsPagerAdapter?.invalidate()
        swiperController = null
        newsPagerAdapter = null
        httpServer = null
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Ends the current page-view session whenever the fragment is paused; onDestroy makes the
        // same call for the final close.
        eventListener.onClose()
    }

    /**
     * Reads the arguments written by the companion factories and builds the state that does not
     * depend on the view: article source, pager adapter, swiper controller, HTTP server, purchase
     * manager and back handling. Without an Activity context or arguments it returns at once and
     * none of this is set up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = context as? Activity ?: return
        val arguments = arguments ?: return

        userProfile = UserProfile.newInstance(activity)

        networkStateProvider = NetworkStateProvider(activity)
        forcedBackTitle = arguments.getString(FORCED_BACK_TITLE)

        adManager = AdManagerHolder.adManager()
        // API 33 added the typed getParcelable. Older versions use the deprecated form with a safe
        // cast, which yields null for a value of another type.
        val newsDisplayConfig = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getParcelable(KEY_NEWS_DISPLAY_CONFIGURATION, NewsArticlesDisplayConfiguration::class.java)
        } else {
            @Suppress("DEPRECATION")
            arguments.getParcelable<Parcelable>(KEY_NEWS_DISPLAY_CONFIGURATION) as? NewsArticlesDisplayConfiguration
        }
        // A missing display configuration throws here, because onCreateView and the pager adapter
        // read it directly.
        newsArticlesDisplayConfiguration = newsDisplayConfig ?: throw IllegalStateException("articlesDisplayConfiguration is null")
        val userProfile = userProfile
        val appConfig = userProfile?.appConfig
        val newsConfig = appConfig?.newsConfig
        // An empty script module URL counts as absent, so only a non-empty asjs value can enable
        // the script-driven source.
        val javaScriptModuleUrl = newsConfig?.asjs?.takeIf { it.isNotEmpty() }
        val buttonNavigationEnabled = appConfig?.getNavigationMode() == NavigationMode.WITH_BUTTONS
        val globalAdSlotIdentifier = arguments.getString(KEY_GLOBAL_AD_SLOT_IDENTIFIER)

        // The !! makes a missing or mistyped navigation source throw a NullPointerException here.
        navigationSource =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arguments.getSerializable(NAVIGATION_SOURCE, PageViewEventNavigationSource::class.java)
            } else {
                @Suppress("DEPRECATION")
                arguments.getSerializable(NAVIGATION_SOURCE) as? PageViewEventNavigationSource
            }!!

        // Article list and section data for the swiper; missing content throws an
        // IllegalStateException.
        val content =
            (
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    arguments.getParcelable(CONTENT, ArticleSwiperContent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    arguments.getParcelable<Parcelable>(CONTENT) as? ArticleSwiperContent
                } ?: throw IllegalStateException("no content")
            )

        val localAdSlotIdentifier =
            arguments.getString(KEY_LOCAL_AD_SLOT_IDENTIFIER)
                ?: globalAdSlotIdentifier // Use globalAdSlotIdentifier as default if localAdSlotIdentifier is not set

        val paywall = paywall
        val lifecycleScope = this.lifecycleScope

        val sourceArticlePublisherId = arguments.getString(SOURCE_ARTICLE_PUBLISHER_ID)
        val topBarConfig = userProfile?.appConfig?.topBarConfig
        // The script-driven source is chosen only when all five conditions hold: an app config, a
        // non-empty asjs, button navigation, a source publisher id and a top bar config. Otherwise
        // the list-backed source is built from content. onCreateView picks the buttons top bar on
        // the same conditions, except the publisher id.
        val newFragmentArticles: NewsArticleFragmentArticlesSwiper2? =
            when {
                appConfig != null && javaScriptModuleUrl != null && buttonNavigationEnabled && sourceArticlePublisherId != null && topBarConfig != null -> {
                    val sourceArticleContentHash = arguments.getString(SOURCE_ARTICLE_CONTENT_HASH)
                    val sourceFeedUrl = arguments.getString(SOURCE_FEED_URL)
                    // Position of the source article in content.articles, matching both publisher
                    // id and content hash; it is -1 when no entry matches.
                    val articleId =
                        content.articles.indexOfFirst { article ->
                            article.publisherId == sourceArticlePublisherId &&
                                article.contentHash == sourceArticleContentHash
                        }

                    // These providers are required in this branch; each !! throws if its value is
                    // not set.
                    val analyticsContextProvider: AnalyticsContextProvider = Provider.analyticsContextProvider.get()!!

                    val analyticsContext = analyticsContextProvider.analyticsContext()
                    val cronetEngine: CronetEngine = Provider.newsCronetInstance.value!!
                    val jwtProvider: JwtProvider = Provider.jwtProvider.get()!!
                    val javaScriptRuntime =
                        JavaScriptRuntimeWrapper(
                            config = appConfig,
                            cronetEngine = cronetEngine,
                            jwtProvider = jwtProvider,
                        )
                    val newsArticleSequenceJavaScriptSource =
                        NewsArticleSequenceJavaScriptSource(
                            asjs = javaScriptModuleUrl,
                            config = appConfig,
                            javaScriptRuntimeWrapper = javaScriptRuntime,
                            navigationSource = navigationSource,
                            sectionFeedJsonPath = content.contentFilePath,
                            sectionFeedArticleIndex = articleId,
                            publisherId = sourceArticlePublisherId,
                            contentHash = sourceArticleContentHash,
                            sectionFeedUrl = sourceFeedUrl,
                            analyticsContext = analyticsContext,
                            scope = lifecycleScope,
                        )
                    val identification =
                        NewsArticleIdentification(
                            publisherId = sourceArticlePublisherId,
                            contentHash = sourceArticleContentHash,
                        )

                    NewsArticleFragmentArticlesSwiper2(
                        sequenceSource = newsArticleSequenceJavaScriptSource,
                        initialArticle = identification,
                        scope = lifecycleScope,
                    )
                }

                else -> null
            }
        // Later code sees only the common NewsArticleFragmentArticles type; newFragmentArticles
        // keeps the Swiper2 value just for wiring sendEvent below.
        fragmentArticles = newFragmentArticles ?: NewsArticleFragmentArticlesSwiper1(content)

        // Deferred access string for the first page. It resolves to the current article's access
        // state, or to "unknown" when no page has appeared yet or no state is available.
        val articleAccessForInitialArticle =
            coroutineSingle(lifecycleScope) {
                currentArticle()?.let { articleAccess(it) } ?: "unknown"
            }
        // The adapter gets this fragment as paywall info provider and as listener only when a
        // paywall exists; otherwise both are null.
        newsPagerAdapter =
            NewsPagerAdapter(
                context = activity,
                webViewListener = this,
                dataSetListener = this,
                iapContext = paywallIapContext,
                fragmentArticles = fragmentArticles,
                adManager = adManager,
                allowWebViewUserZoom = newsArticlesDisplayConfiguration.allowWebViewUserZoom,
                accessInformation = articleAccessForInitialArticle,
                paywallInfoProvider = this.takeIf { paywall != null },
                listener = this.takeIf { paywall != null },
                scope = lifecycleScope,
            )

        val swiperController =
            SwiperViewController(
                context = activity,
                dataSource = newsPagerAdapter!!,
                delegate = this,
            )
        val adapter = newsPagerAdapter!!
        // Only the script-driven sequence pushes events. Each event is handed to the swiper, and
        // added entries then refresh the adapter's ads.
        newFragmentArticles?.sendEvent = NewsArticleEventHandler(swiperController, adapter)
        this.swiperController = swiperController
        // The adapter follows the page currently shown by the swiper
        newsPagerAdapter!!.followCurrentPage(swiperController.currentPageFlow)

        // Slot ads are configured on the controller only for sources that do not place ads
        // themselves, and only when an ad slot id exists. The local id falls back to the global
        // one read above.
        if (!fragmentArticles.managesAds && localAdSlotIdentifier != null) {
            swiperController.configureSlotAds(adManager, localAdSlotIdentifier)
        }

        groupId = arguments.getString(GROUP_ID)

        // Tracker registered for the argument's group, if any. updateFrontTabTracker reports the
        // current article's tab to it when the articles close.
        frontTabTracker = FrontTabTrackerHolder.frontTabTrackers[groupId]

        val factory: NewsFeedProviderFactory? = NewsFeedProviderFactoryHolder.factory
        // Without a factory, the server gets a provider that always returns null.
        val fileProvider = factory?.mraidFileProvider ?: { null }

        val httpServer =
            NewsArticleHttpServer(
                assetsDir = NewsArticleAssetsDirLambda,
                mraidFileProvider = fileProvider,
                executor = Executors.newSingleThreadScheduledExecutor(),
                callbackExecutor = ExecutorPool.getCpuExecutor(),
                newsConfig = userProfile?.appConfig?.newsConfig,
            )

        this.httpServer = httpServer
        // Started before the adapter receives it and stopped only in onDestroy, so it spans the
        // whole fragment lifetime across view recreation.
        httpServer.start()

        newsPagerAdapter?.setHttpServer(httpServer)

        // This registration pairs with removeStateListener in onDestroy; state changes then arrive
        // in newsPaywallDidChangeState.
        paywall?.addStateListener(this@NewsArticleFragment)
        // The purchase manager reports its events to paywallIapContext, the same context the
        // adapter and the presenters use.
        this.purchaseManager =
            productDetailManagerProvider.productDetailManager(
                activity = activity,
                events = paywallIapContext,
            )
        modal = arguments.getBoolean(MODAL, false)
        isUpdatingFrontTabTrackerEnabled = arguments.getBoolean(UPDATE_FRONT_TAB, true)
        accessEntitlements = arguments.getStringArray(ACCESS_ENTITLEMENTS)

        // A back press leaves fullscreen video first. Otherwise the callback disables itself
        // before calling the activity's onBackPressed, so the dispatcher passes the press to the
        // next handler instead of calling this one again. It is registered with the fragment as
        // owner, so it goes away with the fragment.
        val callback =
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (isDisplayingVideoInFullscreen) {
                        onHideCustomView()
                    } else {
                        this.isEnabled = false
                        updateFrontTabTracker()
                        this@NewsArticleFragment.activity?.onBackPressed()
                    }
                }
            }
        (this.activity as? ComponentActivity)?.onBackPressedDispatcher?.addCallback(this, callback)
    }

    /**
     * Moves the swiper and the scroll indicator to the source article from the arguments, without
     * animation. With no source publisher id, or when the article source cannot find that id, the
     * swiper stays on its default page.
     */
    private fun setStartPosition(swiperView: SwiperView) {
        val arguments = arguments ?: return
        // Navigate to article index with matching id:
        val articleUuidString = arguments.getString(SOURCE_ARTICLE_PUBLISHER_ID) ?: return
        val articleContentHash = arguments.getString(SOURCE_ARTICLE_CONTENT_HASH)
        val id =
            NewsArticleIdentification(
                publisherId = articleUuidString,
                contentHash = articleContentHash,
            )
        val indexOfFrontPage: Int? = fragmentArticles.articleIndex(id)
        if (indexOfFrontPage != null) {
            toolbarScrollIndicator?.setCurrentStep(indexOfFrontPage)
            swiperView.setCurrentPageIndex(indexOfFrontPage, false)
        }
    }

    /**
     * Inflates the layout, chooses the top bar, sets the scroll behaviour and meter strip, colours
     * the indicator and title, and attaches the swiper view kept by swiperController. Everything
     * read here from newsArticlesDisplayConfiguration relies on onCreate having set it.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val rootView: View = inflater.inflate(R.layout.m_news_swiper, container, false)
        val swiperViewContainer = rootView.findViewById<FrameLayout>(R.id.m_articles_swiperview_container)
        toolbarScrollIndicator = rootView.findViewById(R.id.m_articles_toolbar_scrollindicator)
        topBarContainer = rootView.findViewById(R.id.m_top_bar_container)
        val appbar: AppBarLayout = rootView.findViewById(R.id.appbar)
        overlayContainer = rootView.findViewById(R.id.m_overlay_container)

        val userProfile = userProfile
        val appConfig = userProfile?.appConfig
        val buttonNavigationEnabled = appConfig?.getNavigationMode() == NavigationMode.WITH_BUTTONS
        val topBarConfig = appConfig?.topBarConfig
        val javaScriptModuleUrl = appConfig?.newsConfig?.asjs?.takeIf { it.isNotEmpty() }
        // Buttons top bar: the scroll indicator is hidden, and topBar is set, which
        // updateTopBarWithArticle needs before it draws anything.
        if (buttonNavigationEnabled && javaScriptModuleUrl != null && topBarConfig != null) {
            val tabbarContentView = layoutInflater.inflate(R.layout.m_buttons_tabbar_content, topBarContainer, false)
            tabbarContentView.id = R.id.m_tabbar_content
            topBarContainer?.addView(tabbarContentView)
            topBar = tabbarContentView

            val isBookmarked = mapOf("Bookmark" to false)

            // no callbacks yet; these are hooked up once the current article is known
            configureTopBar(topBarConfig, rootView, emptyList(), isBookmarked, emptyMap())

            toolbarScrollIndicator?.visibility = View.GONE
        } else {
            val topBarView: View = layoutInflater.inflate(R.layout.m_articles_top_bar_content, topBarContainer, false)
            topBarContainer?.addView(topBarView)
        }

        val context = requireContext()

        // scrollTopBar is true only for the ShrinkAndHideControlsOnScroll setting and false for
        // any other value or a missing config.
        val scrollTopBar = appConfig?.newsConfig?.articleViewTopBarScrollBehavior == ArticleViewTopBarScrollBehavior.ShrinkAndHideControlsOnScroll
        val behavior = AppBarScrollingBehavior(context, null, scrollTopBar)
        (appbar.layoutParams as CoordinatorLayout.LayoutParams).behavior = behavior

        val paywall = paywall

        // The meter strip exists only with a paywall. It starts hidden, and updateMeterStrip shows
        // it once a view model supplies strip text.
        if (paywall != null) {
            val paymeterBackgroundColor = newsArticlesDisplayConfiguration.paymeterBackgroundColor.colorForCurrentTheme(context)
            val paymeterTextColor = newsArticlesDisplayConfiguration.paymeterTextColor.colorForCurrentTheme(context)
            paywallMeterStripView = PaywallMeterStripView(context, paymeterBackgroundColor, paymeterTextColor)
            // Opens the subscribe flow with no extra parameters, and logs the tap for the current
            // article.
            paywallMeterStripView!!.setOnGetAccessClickListener {
                onPaywallMeterSubscribe(emptyMap())

                viewLifecycleOwner.lifecycleScope.async(block = NewsArticleAccessTapLogger(this@NewsArticleFragment))
            }
            val layoutParams =
                AppBarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    // Keep the meter strip from scrolling with the app bar
                    scrollFlags = 0
                }
            paywallMeterStripView!!.layoutParams = layoutParams

            paywallMeterStripView!!.visibility = View.GONE
            appbar.addView(paywallMeterStripView)
        }

        // Step count is the adapter's page count at this moment, or 0 without an adapter;
        // dataSetUpdated refreshes it when the data changes.
        toolbarScrollIndicator?.setNumSteps(newsPagerAdapter?.pageCount ?: 0)
        titleView = topBarContainer?.findViewById(R.id.m_articles_top_scroll_bar_title)
        titleView?.setTextColor(newsArticlesDisplayConfiguration.articleBrowserForegroundColor.colorForCurrentTheme(context))
        val scrollIndicator: View? = toolbarScrollIndicator?.findViewById(R.id.m_scroll_indicator)
        val scrollIndicatorBackground: View? = toolbarScrollIndicator?.findViewById(R.id.m_scroll_indicator_background)

        showArticleCounter = newsArticlesDisplayConfiguration.showArticleCounter
        scrollIndicator?.setBackgroundColor(newsArticlesDisplayConfiguration.articleBrowserTintColor.colorForCurrentTheme(context))
        scrollIndicatorBackground?.setBackgroundColor(newsArticlesDisplayConfiguration.articleBrowserDividerColor.colorForCurrentTheme(context))

        // Only when the controller has a view; the close mode, the share button lookup and the
        // start position all depend on it.
        swiperController?.swiperView?.let {
            swiperView = it
            swiperView?.layoutParams = LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            configureCloseMode(config = newsArticlesDisplayConfiguration)
            shareArticleButton = topBarContainer?.findViewById(R.id.m_articles_top_scroll_bar_share_article_button)
            shareArticleButton?.setOnClickListener(NewsArticleFragmentClickListener(this, 0))
            shareArticleButton?.setColorFilter(newsArticlesDisplayConfiguration.articleBrowserTintColor.colorForCurrentTheme(context))

            swiperViewContainer.addView(it)
            setStartPosition(swiperView = it)
        }
        return rootView
    }

    /**
     * The buttons top bar inflated in onCreateView, or null when the title-and-close bar is used.
     */
    private var topBar: View? = null

    /**
     * Shows either a close button or a back button with a tappable title. The close button is used
     * when the configuration asks for CLOSE_BUTTON or the fragment is modal. Otherwise the back
     * button and title take the tint colour and the bar gets horizontal padding.
     */
    private fun configureCloseMode(config: NewsArticlesDisplayConfiguration) {
        val topBarContainer = this.topBarContainer?.findViewById<LinearLayout>(R.id.m_articles_top_bar_container)
        val closeButton = this.topBarContainer?.findViewById<Button>(R.id.m_articles_top_scroll_bar_close_button)
        val backButton = this.topBarContainer?.findViewById<ImageButton>(R.id.m_articles_top_scroll_bar_back_button)
        val title = this.topBarContainer?.findViewById<TextView>(R.id.m_articles_top_scroll_bar_title)
        when (config.articleCloseMode) {
            else -> {
                if (config.articleCloseMode == ArticleCloseMode.CLOSE_BUTTON || modal) {
                    closeButton?.visibility = View.VISIBLE
                    closeButton?.setOnClickListener(NewsArticleFragmentClickListener(this, 1))
                    closeButton?.text = localeContext.getString(R.string.ui_close_button)
                    closeButton?.setTextColor(config.articleBrowserTintColor.colorForCurrentTheme(context))
                    title?.setPadding(resources.getDimensionPixelSize(R.dimen.m_articles_top_bar_title_left_padding), 0, 0, 0)
                    backButton?.visibility = View.GONE
                } else {
                    closeButton?.visibility = View.GONE
                    backButton?.visibility = View.VISIBLE

                    backButton?.setColorFilter(config.articleBrowserTintColor.colorForCurrentTheme(context))
                    title?.setTextColor(config.articleBrowserTintColor.colorForCurrentTheme(context))
                    backButton?.setOnClickListener(NewsArticleFragmentClickListener(this, 2))
                    title?.setOnClickListener(NewsArticleFragmentClickListener(this, 3))

                    val horizontalPaddingDimen = resources.getDimensionPixelSize(R.dimen.m_articles_top_bar_horizontal_padding)
                    topBarContainer?.setPadding(horizontalPaddingDimen, 0, horizontalPaddingDimen, 0)
                }
            }
        }
    }

    // WebView

    override fun onPageDidAppear(index: Int) {
        // Set first, because the coroutine below and every currentArticle call read it.
        currentIndex = index

        screenTracker.currentScreenChanged("ArticlePageSwipe")

        // Tells the page's MRAID wrapper that it became visible; onPageDidDisappear sends the
        // matching call.
        newsPagerAdapter?.mraidWebViewWrapperAtIndex(index)?.didAppear()

        toolbarScrollIndicator?.setCurrentStep(index)
        updateTitle(index)
        updateShareButtonVisibility()

        // Resolves the article for the page, refreshes the top bar, then builds the paywall view
        // model. The page-view event goes out only after the paywall has been updated from that
        // model. A failed or null lookup skips all of this.
        suspend fun doAsync(pageIndex: Int) {
            val article =
                try {
                    newsArticleAtIndex(pageIndex)
                } catch (exception: Throwable) {
                    Log.error("Error fetching article at page $pageIndex: $exception")
                    return
                } ?: return
            updateTopBarWithSectionFeedArticle(article = article)

            paywallViewModelProvider.viewModel(
                article = article,
            ).subscribeBy(
                onSuccess = { result ->
                    updatePaywall(viewModel = result, article = article)
                    analyticsSendOnNavigatedToPage(
                        article = article,
                        index = pageIndex,
                    )
                },
            ).disposeIn(disposeBag)
        }

        // Launched in the view's scope, so no work runs once the view is gone.
        viewLifecycleOwner.lifecycleScope.launch {
            doAsync(index)
        }
    }

    override fun onPageDidDisappear(index: Int) {
        newsPagerAdapter?.mraidWebViewWrapperAtIndex(index)?.didDisappear()
    }

    override fun onSetSwipingEnabled(enabled: Boolean) {
        // Pages may ask to stop or resume swiping; the request goes straight to the controller.
        swiperController?.setSwipeEnabled(enabled)
    }

    /**
     * Called while a swipe is in progress. It records the gesture direction and decides whether
     * the move leaves or enters an ad page. It then slides the top bar up by a share of the
     * combined height of the top bar, scroll indicator and meter strip, and stacks the indicator
     * and strip under it.
     */
    override fun onPan(
        percent: Float,
        fromIndex: Int,
        toIndex: Int,
    ) {
        // Positive progress that grew since the last call counts as a left swipe, and positive
        // progress that shrank or stayed the same counts as a right swipe. Zero or negative
        // progress keeps the previous gesture. Example: 0.2 followed by 0.5 gives LEFT_SWIPE.
        val normalizedPercent =
            if (percent > 0f) {
                navigationGesture =
                    if (previousPercent < percent) {
                        Gesture.LEFT_SWIPE
                    } else {
                        Gesture.RIGHT_SWIPE
                    }
                percent
            } else {
                percent
            }
        previousPercent = normalizedPercent

        // invertedInverse works out to percent itself, so leaving an ad uses 1 - percent and
        // entering one uses percent. Example: with topPadding 200 and percent 0.25, y is -150 when
        // leaving an ad and -50 when entering one.
        val localInverse = 1.0f - percent
        val invertedPercent = 1.0f - percent
        val invertedInverse = 1.0f - invertedPercent

        val lastPageIndex = (newsPagerAdapter?.pageCount ?: 0) - 1
        // For a source that places ads, and with both indices valid, the entries say which pages
        // are slot ads. The last-page check runs first, so toIndex is not looked up when moving
        // from the last page. In the other branch, a from-index of -1 counts as leaving an ad
        // unless the move goes to page 0. A to-index of -1 counts as entering one unless the move
        // starts at the last page.
        val (local, inverted) =
            if (fragmentArticles.managesAds && fromIndex > -1 && toIndex > -1) {
                val entries = fragmentArticles.entries()
                val fromAd = entries[fromIndex].isSlotAd
                val toAd = (fromIndex != lastPageIndex) && entries[toIndex].isSlotAd
                fromAd to toAd
            } else {
                val fromAd = (fromIndex == -1) && (toIndex != 0)
                val toAd = (toIndex == -1) && (fromIndex != lastPageIndex)
                fromAd to toAd
            }
        // When neither side is an ad, the top bar goes back to y 0. When both are, the entering
        // offset is applied last and stays.
        val plain = !local && !inverted

        val swiperContainerHeight = topBarContainer?.height ?: 0
        val scrollIndicatorHeight = toolbarScrollIndicator?.height ?: 0
        val paywallMeterStripHeight = paywallMeterStripView?.height ?: 0

        val topPadding = swiperContainerHeight + scrollIndicatorHeight + paywallMeterStripHeight

        if (local) {
            onPanAdjustY { y = -topPadding * localInverse }
        }

        if (inverted) {
            onPanAdjustY { y = -topPadding * invertedInverse }
        }

        if (plain) {
            onPanAdjustY { y = 0f }
        }
        // The indicator sits right under the top bar's current position, and a visible strip sits
        // under the indicator, so both follow the top bar as it slides. A hidden strip is left
        // where it is.
        topBarContainer?.let { swiperContainer ->
            toolbarScrollIndicator?.apply {
                y = swiperContainer.y + swiperContainer.height
            }
        }

        toolbarScrollIndicator?.let { scrollIndicator ->
            paywallMeterStripView?.let {
                if (it.visibility == View.VISIBLE) {
                    it.y = scrollIndicator.y + scrollIndicator.height
                }
            }
        }
        toolbarScrollIndicator?.setScrollIndicatorProgress(percent, fromIndex, toIndex)
    }

    /**
     * Fullscreen video from a web page. Only a FrameLayout custom view inside an
     * OrientationControlActivity is handled: it fills the overlay container, the window goes
     * fullscreen and the activity's full orientation support is turned on. Any other case ignores
     * the request.
     */
    override fun onShowCustomView(
        view: View,
        callback: WebChromeClient.CustomViewCallback,
    ) {
        val activity = context as? OrientationControlActivity ?: return

        if (view is FrameLayout) {
            isDisplayingVideoInFullscreen = true
            videoViewContainer = view
            overlayContainer?.addView(videoViewContainer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            activity.enableFullOrientationSupport()
        }
    }

    /**
     * Reverses onShowCustomView; the back callback also calls it while video is fullscreen.
     */
    override fun onHideCustomView() {
        val activity = context as? OrientationControlActivity ?: return
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        overlayContainer?.removeView(videoViewContainer)
        isDisplayingVideoInFullscreen = false
        videoViewContainer = null
        activity.setDefaultOrientationSupport()
    }

    /**
     * Runs the block on the top bar container when it exists; each onPan branch uses it to set the
     * container's y.
     */
    private fun onPanAdjustY(block: (FrameLayout.() -> Unit)) {
        topBarContainer?.block()
    }

    /**
     * Returns true when the URL belongs to one of the article's photo galleries and that gallery
     * was opened. It returns false, leaving the URL to the caller, when there is no server, no
     * full article from it, or no gallery containing the URL.
     */
    override fun photoGalleryUrlIntercepted(
        url: String,
        publisherId: String,
        sourceUrl: String?,
    ): Boolean {
        val httpServer = this.httpServer ?: return false
        val article = httpServer.getFullArticle(publisherId, sourceUrl) ?: return false

        val photos = photoGalleryFromUrl(url, article) ?: return false

        // openGallery clamps this with max(0, ...), so a -1 here opens the first photo.
        val openPhotoId = photos.indexOfFirst { it.matchesUrl(url) }

        openGallery(photos, openPhotoId, article)
        return true
    }

    /**
     * Returns the first gallery that has a photo matching the URL, or null when the article has no
     * galleries or none match.
     */
    private fun photoGalleryFromUrl(
        url: String,
        article: NewsArticleFeedArticle,
    ): List<NewsPhoto>? {
        article.photoGalleries?.forEach { gallery ->
            if (gallery.firstOrNull { it.matchesUrl(url) } != null) {
                return gallery
            }
        }
        return null
    }

    private fun openGallery(
        photos: List<NewsPhoto>,
        photoIndex: Int,
        article: NewsArticleFeedArticle,
    ) {
        // Offline, only photos with a local file name are kept; if none remain, the gallery is not
        // opened.
        val listOfPhotosWithLocalName: List<NewsPhoto> =
            if (networkStateProvider?.isInternetConnectionAvailable() == true) {
                photos
            } else {
                photos.filter {
                    it.localName != null
                }
            }

        if (listOfPhotosWithLocalName.isEmpty()) {
            return
        }

        // The article must be found in the swiper's articles to name its section; otherwise the
        // gallery is not opened.
        val sectionIndex =
            fragmentArticles.articleIndex { it.publisherId == article.publisherId } ?: return

        val gallery =
            PhotoGalleryFragment.newInstance(
                gallery = ArrayList(listOfPhotosWithLocalName),
                position = max(0, photoIndex),
                containerArticle = article,
                // Section of the article that opened the gallery
                section = sectionNameForPageIndex(sectionIndex, fragmentArticles.sections),
                navigationSource = "article",
            )

        Provider.libraryFragmentPresenter.last(NewsArticleOpenGalleryLambda(gallery))
    }

    /**
     * Closes the article view. The synchronous part updates the screen tracker, returns analytics
     * to the current section front and asks the fragment presenter to close. The launched part
     * sends the close event with the current paymeter counts and updates the front tab tracker.
     */
    internal fun closeSwiper() {
        viewLifecycleOwner.lifecycleScope.launch {
            val currentArticle = currentArticle() ?: return@launch
            // Empty section name when the article is not in the source.
            val sectionName =
                fragmentArticles.articleIndex(currentArticle)?.let {
                    sectionNameForPageIndex(it, fragmentArticles.sections)
                } ?: ""
            navigationSource.let {
                onArticlesViewClosed(
                    article = currentArticle,
                    navigationSource = it,
                    gesture = navigationGesture,
                    section = sectionName,
                    paymeterRemainingCount = paywall?.numberOfRemainingFreeArticles ?: 0,
                    paymeterConsumedCount = paywall?.numberOfUsedFreeArticles ?: 0,
                    freeArticlesForPeriod = paywall?.numberOfFreeArticlesForPeriod ?: 0,
                    paymeterConsumed = paywall?.paymeterConsumedByArticle(currentArticle) == true,
                )
            }
            updateFrontTabTracker()
        }

        screenTracker.currentScreenChanged("CloseArticleSwiper")

        previousAnalyticsDataTracker?.let {
            it.userDidNavigateToScreenWithAnalyticsData(it.currentSectionFrontAnalyticsData)
        }
        Provider.libraryFragmentPresenter.last(NewsArticleCloseSwiperLambda)
    }

    // Links handling

    override fun onLinkClicked(
        url: String,
        publisherId: String,
        sourceUrl: String?,
    ) {
        // Does nothing without a context or a view; the view hosts the loading indicator.
        val currentContext = context ?: return
        val view = view ?: return

        // Notify link click
        UIEventHelperKt.onLinkClickedFromArticle(url, publisherId, sourceUrl)

        // handle universal link
        val universalLinkOpener: IUniversalLinkOpener? = Provider.universalLinkOpener.value
        // With a universal link opener, the loading indicator is shown and the opener gets the
        // URL. Its completion hides the indicator and opens the URL externally when the opener did
        // not handle it. Without an opener the URL opens at once, and a NOT_HANDLED result from
        // the opener also opens it.
        val openResult =
            universalLinkOpener?.let {
                view.findViewById<View?>(R.id.loadContentFromLinkIndicator)?.visibility = View.VISIBLE
                it.tryToOpenUniversalLink(
                    url = url,
                    completion = { handled ->
                        view.findViewById<View?>(R.id.loadContentFromLinkIndicator)?.visibility = View.GONE
                        if (!handled) {
                            CommonIntentLauncher.openUrl(url, currentContext)
                        }
                    },
                )
            } ?: run {
                CommonIntentLauncher.openUrl(url, currentContext)
            }

        if (openResult == SelectionItemAction.NOT_HANDLED) {
            CommonIntentLauncher.openUrl(url, currentContext)
        }
    }

    /**
     * Opens the purchase flow over the overlay container for the current article. It uses the
     * access state for the current page and injects the given parameters. It needs an overlay
     * container and a current page; the new presenter is stored in purchaseFlowViewPresenter and
     * reports back through the listener methods below.
     */
    override fun onPaywallMeterSubscribe(params: Map<String, String>) {
        val existingOverlayContainer = overlayContainer ?: return
        val currentIndex = currentIndex ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            val currentArticle = currentArticle() ?: return@launch
            val articleAccess = articleAccess(currentIndex)
            purchaseFlowViewPresenter =
                PurchaseFlowViewPresenter(
                    httpServerPort = httpServer?.listeningPort,
                    htmlProvider = newsPaywallHtmlProvider,
                    initialHtmlFile = AssetPackHtmlFile.PaywallScreen,
                    containerView = existingOverlayContainer,
                    paywall = paywall,
                    iapContext = paywallIapContext,
                    accessInformation = Single.just(articleAccess),
                    initialContext = PurchaseFlowType.PURCHASE_FLOW_CONTEXT_PURCHASE.value,
                ).also {
                    it.listener = this@NewsArticleFragment
                    it.presentView(
                        articleContext = currentArticle,
                        injectionContext = PurchaseFlowViewPresenter.InjectionContextDefault(params),
                    )
                }
        }
    }

    override fun onPaywallMeterSignIn(params: Map<String, String>) {
        openSignIn(params)
    }

    override fun onPaywallMeterRegister(params: Map<String, String>) {
        showRegister(params)
    }

    /**
     * Purchase errors go to the adapter's meter overlay, where this purchase started.
     */
    override fun onPaywallOverlayStartPurchase(productIdentifier: String) {
        startPurchase(productIdentifier, newsPagerAdapter?.paywallMeterOverlay)
    }

    /**
     * Runs only when both the swiper view and the indicator exist. It reloads the swiper, then
     * resets the step count and the current step from the new data.
     */
    override fun dataSetUpdated() {
        swiperView?.also { swiperView ->
            toolbarScrollIndicator?.let { toolbarScrollIndicator ->
                swiperView.reloadData()
                toolbarScrollIndicator.setNumSteps(newsPagerAdapter?.pageCount ?: 0)
                toolbarScrollIndicator.setCurrentStep(swiperView.currentPageIndex)
            }
        }
    }

    // basic state

    @SuppressLint("SetTextI18n")
    private fun updateTitle(index: Int) {
        // Falls back to the default localized title when no section starts at or before this page.
        val sectionTitle =
            titleFromSection(index, fragmentArticles.sections)
                ?: localeContext.getString(R.string.ui_default_news_section_title)

        val count = newsPagerAdapter?.pageCount ?: 0
        // The counter is shown when enabled and there are at least two pages; index 2 of 10 shows
        // "3 / 10". Otherwise a forced title is used if set, then the section title in
        // SECTION_NAME mode outside modal display, and an empty title in every other case.
        if (showArticleCounter && count > 1) {
            titleView?.text = "${index + 1} / $count"
        } else {
            forcedBackTitle?.let {
                titleView?.text = it
            } ?: run {
                val articleCloseMode = newsArticlesDisplayConfiguration.articleCloseMode
                if (articleCloseMode == ArticleCloseMode.SECTION_NAME && !modal) {
                    titleView?.text = sectionTitle
                } else {
                    titleView?.text = ""
                }
            }
        }
    }

    // paywall and credentials

    private suspend fun articleAccess(index: Int): String {
        // "unknown" when no article resolves at the index; the overload below gives the same when
        // there is no paywall or its state fails.
        val article = newsArticleAtIndex(index) ?: return "unknown"
        return articleAccess(article)
    }

    private suspend fun articleAccess(article: NewsArticle): String {
        return (
            paywall?.accessHtmlContextStateForArticle(article)?.valueResult()
                ?.getOrNull()
                ?: "unknown"
        )
    }

    /**
     * Article on the current page; null before any page has appeared or when the lookup fails.
     */
    internal suspend fun currentArticle(): NewsArticle? {
        val article =
            currentIndex?.let { currentIndex ->
                newsArticleAtIndex(currentIndex)
            } ?: return null
        return article
    }

    private fun currentArticleId(): NewsArticleIdentification? {
        val index = currentIndex ?: return null
        return newsArticleIdentificationAtIndex(index)
    }

    /**
     * Any failure, including an index outside the entries or a failed feed fetch, is logged and
     * becomes null, so callers only need a null check.
     */
    private suspend fun newsArticleAtIndex(index: Int): NewsArticle? {
        return try {
            val articles = fragmentArticles
            val entry = articles.entries()[index]

            val currentArticleFeedArticle = entry.articleFeedArticle()
            currentArticleFeedArticle?.makeArticle()
        } catch (t: Throwable) {
            Log.warn("Error getting article feed article: $t")
            null
        }
    }

    /**
     * Slot-ad pages have no identification. Unlike newsArticleAtIndex this does not catch, so the
     * index must lie inside the entries.
     */
    private fun newsArticleIdentificationAtIndex(index: Int): NewsArticleIdentification? {
        val articles = fragmentArticles
        val swiperEntry: NewsArticleFragmentArticles.SwiperEntry = articles.entries()[index]
        return when (swiperEntry) {
            is NewsArticleFragmentArticles.SwiperEntry.Article -> swiperEntry.article
            is NewsArticleFragmentArticles.SwiperEntry.SlotAd -> null
        }
    }

    /**
     * Applies a view model in three steps: the overlay paywall screen, the meter strip text, and
     * the adapter's page views.
     */
    internal fun updatePaywall(
        viewModel: ViewModel,
        article: NewsArticle,
    ) {
        updatePaywallScreen(viewModel.paywallFile, article)
        updateMeterStrip(
            meterStripTextHtml = viewModel.meterStripText,
            meterStripGetAccessText = viewModel.meterStripGetAccessText,
        )
        newsPagerAdapter?.modifyViewsIfNeededByPaywall(viewModel)
    }

    /**
     * Any paywall change drops the pending metered-access request and re-applies the view model
     * for the current page; errors are only logged.
     */
    override fun newsPaywallDidChangeState(newsPaywall: NewsPaywall) {
        analyticsRequestedAccessForArticle = null
        currentIndex?.let { articleIndex ->
            viewLifecycleOwner.lifecycleScope.launch {
                val currentArticle = newsArticleAtIndex(articleIndex) ?: return@launch
                paywallViewModelProvider.viewModel(
                    article = currentArticle,
                ).valueResult().fold(
                    { result ->
                        updatePaywall(viewModel = result, article = currentArticle)
                    },
                    { throwable ->
                        Log.error("Error getting viewModel for article $currentArticle: $throwable")
                    },
                )
            }
        }
    }

    /**
     * The requested article is read and cleared before the view check, so it is used at most once
     * even when no view exists.
     */
    override fun newsPaywallDidChangeAccessState(
        newsPaywall: NewsPaywall,
        article: UUID,
    ) {
        val analyticsArticle = analyticsRequestedAccessForArticle
        analyticsRequestedAccessForArticle = null
        // The paywall keeps article listeners after their fragment has closed; without a view
        // there is nothing to report.
        if (view == null) return
        currentIndex?.also {
            viewLifecycleOwner.lifecycleScope.launch {
                sendAnalyticsForPaywall(
                    analyticsArticle = analyticsArticle,
                    currentIndex = it,
                    articleId = article,
                )
            }
        }
    }

    private fun updatePaywallScreen(
        htmlFile: AssetPackHtmlFile?,
        contextArticle: NewsArticle,
    ) {
        val currentOverlayContainer = overlayContainer ?: return

        // An overlay that is already shown stays in place, and a null file leaves the screen
        // alone. The presenter shows the current page's article, while its access info comes from
        // contextArticle.
        if (purchaseFlowViewPresenter != null) return

        if (htmlFile != null) {
            viewLifecycleOwner.lifecycleScope.launch {
                val currentArticle = currentArticle() ?: return@launch
                purchaseFlowViewPresenter =
                    PurchaseFlowViewPresenter(
                        httpServerPort = httpServer?.listeningPort,
                        htmlProvider = newsPaywallHtmlProvider,
                        initialHtmlFile = htmlFile,
                        containerView = currentOverlayContainer,
                        paywall = paywall,
                        iapContext = paywallIapContext,
                        accessInformation = articleAccessSingle(contextArticle),
                        initialContext = PurchaseFlowType.PURCHASE_FLOW_CONTEXT_PAYWALL.value,
                    ).also {
                        it.listener = this@NewsArticleFragment
                        it.presentView(currentArticle)
                    }
            }
        }
    }

    /**
     * A null product id is ignored; errors from the purchase go to the open presenter.
     */
    override fun onStartPurchase(productIdentifier: String?) {
        startPurchase(productIdentifier ?: return, purchaseFlowViewPresenter)
    }

    override fun onOpenSignIn() {
        openSignIn(emptyMap())
    }

    override fun onRestorePurchases() {
        // Restore runs on the purchase manager; results come back through paywallIapContext.
        purchaseManager?.restorePurchases()
    }

    override fun onCloseViewRequest() {
        purchaseFlowViewPresenter?.dispose(removeWebViewFromContainerView = true)
        purchaseFlowViewPresenter = null
    }

    override fun onResetMeterClicked() {
        purchaseFlowViewPresenter?.dispose(removeWebViewFromContainerView = true)
        purchaseFlowViewPresenter = null
        paywall?.debug_resetMeter()
    }

    /**
     * A presenter opened in paywall context keeps its web view in the container, and the whole
     * article view closes. One opened for purchase, sign-in or register removes its web view, and
     * the article stays. With no presenter, the comparison is false and neither happens.
     */
    override fun onCloseButtonClicked() {
        val shouldDismissMainPaywallScreen =
            purchaseFlowViewPresenter?.initialContext == PurchaseFlowType.PURCHASE_FLOW_CONTEXT_PAYWALL.value

        purchaseFlowViewPresenter?.dispose(removeWebViewFromContainerView = !shouldDismissMainPaywallScreen)
        purchaseFlowViewPresenter = null

        if (shouldDismissMainPaywallScreen) {
            closeSwiper()
        }
    }

    /**
     * Non-null text shows the strip with that text and the button label; null text hides it.
     * Without a paywall there is no strip to update.
     */
    private fun updateMeterStrip(
        meterStripTextHtml: String?,
        meterStripGetAccessText: String?,
    ) {
        paywallMeterStripView?.let { view ->
            if (meterStripTextHtml != null) {
                view.visibility = View.VISIBLE
                view.text = meterStripTextHtml
                view.setGetAccessText(meterStripGetAccessText)
            } else {
                view.visibility = View.GONE
            }
        }
    }

    /**
     * Unlike articleAccess, this returns the paywall's Single without waiting. It falls back to a
     * Single of "unknown" when there is no paywall or the paywall gives no Single.
     */
    private fun articleAccessSingle(article: NewsArticle): Single<String> {
        return paywall?.accessHtmlContextStateForArticle(article)
            ?: run {
                Single.just("unknown")
            }
    }

    /**
     * Sign-in flow over the overlay for the current article, with that article's access state and
     * the given parameters injected.
     */
    private fun openSignIn(params: Map<String, String>) {
        val currentOverlayContainer = overlayContainer ?: return

        viewLifecycleOwner.lifecycleScope.launch {
            val article = currentArticle() ?: return@launch
            val httpServerPort = httpServer?.listeningPort
            val articleAccess = articleAccess(article)
            purchaseFlowViewPresenter =
                PurchaseFlowViewPresenter(
                    httpServerPort = httpServerPort,
                    htmlProvider = newsPaywallHtmlProvider,
                    initialHtmlFile = AssetPackHtmlFile.SignInScreen,
                    containerView = currentOverlayContainer,
                    paywall = paywall,
                    iapContext = paywallIapContext,
                    accessInformation = Single.just(articleAccess),
                    initialContext = PurchaseFlowType.PURCHASE_FLOW_CONTEXT_SIGN_IN.value,
                ).also {
                    it.listener = this@NewsArticleFragment
                    it.presentView(
                        articleContext = article,
                        injectionContext = PurchaseFlowViewPresenter.InjectionContextDefault(params),
                    )
                }
        }
    }

    /**
     * Register flow; the access state is looked up by the page index captured before launch.
     */
    private fun showRegister(params: Map<String, String>) {
        val currentOverlayContainer = overlayContainer ?: return
        val currentIndex = currentIndex ?: return

        viewLifecycleOwner.lifecycleScope.launch {
            val article = currentArticle() ?: return@launch
            val articleAccess = articleAccess(currentIndex)
            purchaseFlowViewPresenter =
                PurchaseFlowViewPresenter(
                    httpServerPort = httpServer?.listeningPort,
                    htmlProvider = newsPaywallHtmlProvider,
                    initialHtmlFile = AssetPackHtmlFile.Register,
                    containerView = currentOverlayContainer,
                    paywall = paywall,
                    iapContext = paywallIapContext,
                    accessInformation = Single.just(articleAccess),
                    initialContext = PurchaseFlowType.PURCHASE_FLOW_CONTEXT_REGISTER.value,
                ).also {
                    it.listener = this@NewsArticleFragment
                    it.presentView(
                        articleContext = article,
                        injectionContext = PurchaseFlowViewPresenter.InjectionContextDefault(params),
                    )
                }
        }
    }

    /**
     * An unknown product id does nothing. The given listener is stored on the shared purchase
     * context before the purchase starts, so errors reach the view that started it.
     */
    private fun startPurchase(
        productIdentifier: String,
        purchaseFlowViewPresenter: PaywallIapContext.PurchaseErrorListener?,
    ) {
        val currentProduct =
            paywallIapContext.productForIdentifier(productIdentifier) ?: return

        paywallIapContext.purchaseErrorListener = purchaseFlowViewPresenter
        purchaseManager?.purchaseWithSubscriptionUpgradeCheck(currentProduct)
    }

    /**
     * Acts only when the paywall says the article can be read through the meter. It records the
     * article for later analytics and registers this fragment for the article's UUID before asking
     * the paywall to consume the meter, so the access change reaches
     * newsPaywallDidChangeAccessState. It then sends the paymeter-consumed event with the section
     * name and counts; any other access state does nothing.
     */
    override fun requestMeteredAccessToArticle(article: NewsArticle) {
        paywall?.let { paywall ->
            paywall.accessStateForArticle(article)?.subscribeBy(
                onSuccess = { result ->
                    when (result) {
                        is NewsArticleAccessState.CanBeAccessedViaMeteredPaywall -> {
                            analyticsRequestedAccessForArticle = article
                            paywall.addArticleListener(this, article.uuid())
                            paywall.requestMeteredAccessToArticle(article)
                            PaywallAnalyticsHelperKt.onArticlePaymeterConsumed(
                                article,
                                navigationSource,
                                navigationGesture,
                                fragmentArticles.articleIndex(article)?.let {
                                    sectionNameForPageIndex(it, fragmentArticles.sections)
                                } ?: "",
                                paywall.numberOfRemainingFreeArticles,
                                paywall.numberOfUsedFreeArticles,
                                paywall.numberOfFreeArticlesForPeriod,
                                paywall.paymeterConsumedByArticle(article),
                            )
                        }

                        else -> return@subscribeBy
                    }
                },
            )?.disposeIn(disposeBag)
        }
    }

    /**
     * Re-applies the view model for the current page. It then sends the delayed page-view event
     * only when the changed article is the requested one, matches by UUID and is still the current
     * article. Example: a request for article A followed by a swipe to B sends nothing.
     */
    private suspend fun sendAnalyticsForPaywall(
        analyticsArticle: NewsArticle?,
        currentIndex: Int,
        articleId: UUID,
    ) {
        val currentArticle = newsArticleAtIndex(currentIndex) ?: return
        paywallViewModelProvider.viewModel(
            article = currentArticle,
        ).valueResult().fold(
            { result ->
                updatePaywall(viewModel = result, article = currentArticle)
            },
            { throwable ->
                Log.error("Error getting view model for article $currentArticle: $throwable")
            },
        )

        if (analyticsArticle != null && analyticsArticle.uuid() == articleId && currentArticle == analyticsArticle) {
            swiperView?.also { swiperView ->
                analyticsSendOnNavigatedToPage(
                    article = analyticsArticle,
                    index = swiperView.currentPageIndex,
                )
            }
        }
    }

    /**
     * The section comes from the page index; paywall counts default to zero and consumed to false
     * without a paywall.
     */
    internal fun analyticsSendOnNavigatedToPage(
        article: NewsArticle,
        index: Int,
    ) {
        eventListener.onNavigatedToPage(
            article = article,
            navigationSource = navigationSource,
            gesture = navigationGesture,
            section = sectionNameForPageIndex(index, fragmentArticles.sections),
            paymeterRemainingCount = paywall?.numberOfRemainingFreeArticles ?: 0,
            paymeterConsumedCount = paywall?.numberOfUsedFreeArticles ?: 0,
            freeArticlesForPeriod = paywall?.numberOfFreeArticlesForPeriod ?: 0,
            paymeterConsumed = paywall?.paymeterConsumedByArticle(article) ?: false,
        )
    }

    /**
     * Skipped when the arguments turned front tab updates off. It is launched in the fragment's
     * scope rather than the view's, so it is not tied to the view's lifetime. With no current
     * article, or no tab id for it, nothing is reported.
     */
    private fun updateFrontTabTracker() {
        if (isUpdatingFrontTabTrackerEnabled) {
            this.lifecycleScope.launch {
                val article = currentArticle() ?: return@launch
                val frontInfo = fragmentArticles.tabIdForArticle(article)
                if (frontInfo != null) {
                    frontTabTracker?.frontTabChangedToTab(frontInfo)
                }
            }
        }
    }

    /**
     * Shows the share button only when the current article's feed form has a share link; an error
     * or a null result hides it.
     */
    private fun updateShareButtonVisibility() {
        viewLifecycleOwner.lifecycleScope.launch {
            val article = currentArticle() ?: return@launch
            val newsNetworking: NewsNetworking = Provider.newsNetworking.value ?: return@launch
            newsNetworking.articleFeedArticle(article).subscribeBy(
                { throwable ->
                    Log.warn("Error getting article feed article for $article: $throwable")
                    shareArticleButton?.visibility = View.GONE
                },
                { feedArticle ->
                    shareArticleButton?.visibility =
                        if (feedArticle?.shareLinkUrl != null) View.VISIBLE else View.GONE
                },
            )
        }
    }

    /**
     * Shares by the identification of the current page; a slot-ad page or no current page shares
     * nothing.
     */
    internal fun shareCurrentArticle() {
        val context = context ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            share(currentArticleId() ?: return@launch, context)
        }
    }

    /**
     * Argument keys and factory functions. The factories write the keys into the fragment's
     * Bundle, and onCreate and setStartPosition read them back.
     */
    companion object {
        const val KEY_LOCAL_AD_SLOT_IDENTIFIER = "local_ad_slot_identifier"
        const val NAVIGATION_SOURCE = "navigation_source"
        const val CONTENT = "content"
        const val UNIVERSAL_LINK_PARSER_JS = "articles_link_id_extractor_js"
        const val SOURCE_ARTICLE_ID = "source_article_id"
        const val SOURCE_ARTICLE_PUBLISHER_ID = "source_article_publisher_id"
        const val SOURCE_ARTICLE_CONTENT_HASH = "source_article_content_hash"
        const val SOURCE_FEED_URL = "source_feed_url"
        const val UPDATE_FRONT_TAB = "update_front_tab"
        const val KEY_NEWS_DISPLAY_CONFIGURATION = "news_display_configuration"
        const val KEY_GLOBAL_AD_SLOT_IDENTIFIER = "global_ad_slot_identifier"
        const val GROUP_ID = "group_id"
        const val MODAL = "modal"
        const val FORCED_BACK_TITLE = "forced_back_title"
        const val ACCESS_ENTITLEMENTS = "access_entitlements"
        const val ALL_ACCESS_ENTITLEMENT_PRODUCT_TAGS = "all_access_entitlement_product_tags"

        /**
         * Opens one remote article as a modal swiper. Returns false when offline, after a toast,
         * and true once the fragment has been handed to the presenter.
         */
        @JvmStatic
        fun pushNewsArticleFragmentForRemoteArticle(
            activity: Activity,
            article: NewsArticle,
            newsArticlesDisplayConfiguration: NewsArticlesDisplayConfiguration?,
            navigationSource: PageViewEventNavigationSource,
            updateFrontTabTracker: Boolean,
            userProfile: UserProfile,
            accessEntitlements: List<String>?,
        ): Boolean {
            val fragment =
                createFragmentForRemoteArticle(
                    activity = activity,
                    article = article,
                    newsDisplayConfiguration = newsArticlesDisplayConfiguration,
                    navigationSource = navigationSource,
                    updateFrontTab = updateFrontTabTracker,
                    userProfile = userProfile,
                    accessEntitlements = accessEntitlements,
                ) ?: return false
            Provider.libraryFragmentPresenter.last(NewsArticleRemotePushFragmentLambda(fragment))

            return true
        }

        /**
         * Builds arguments for a single-article modal swiper, with no group, feed URL or ad slot
         * ids, and with content holding only this article.
         */
        @JvmStatic
        private fun createFragmentForRemoteArticle(
            activity: Activity,
            article: NewsArticle,
            newsDisplayConfiguration: NewsArticlesDisplayConfiguration?,
            navigationSource: PageViewEventNavigationSource,
            updateFrontTab: Boolean,
            userProfile: UserProfile,
            accessEntitlements: List<String>?,
        ): Fragment? {
            val networkStateProvider = NetworkStateProvider(activity)
            val isOnline = networkStateProvider.isInternetConnectionAvailable()
            if (!isOnline) {
                Toast.makeText(
                    activity,
                    LocaleContextHolder.INSTANCE.localeContext.getString(R.string.ui_article_not_available_in_offline_mode),
                    Toast.LENGTH_LONG,
                ).show()
                return null
            }

            val arguments = Bundle()

            arguments.putString(SOURCE_ARTICLE_ID, article.uuid().toString())
            arguments.putString(SOURCE_ARTICLE_PUBLISHER_ID, article.publisherId)
            arguments.putString(SOURCE_ARTICLE_CONTENT_HASH, article.contentHash)
            arguments.putParcelable(KEY_NEWS_DISPLAY_CONFIGURATION, newsDisplayConfiguration)
            arguments.putSerializable(NAVIGATION_SOURCE, navigationSource)
            arguments.putBoolean(UPDATE_FRONT_TAB, updateFrontTab)
            arguments.putBoolean(MODAL, true)
            arguments.putParcelable(CONTENT, ArticleSwiperContent(articles = listOf(article)))

            userProfile.appConfig?.newsConfig?.universalLinkParserJs?.let {
                arguments.putString(UNIVERSAL_LINK_PARSER_JS, it)
            }

            accessEntitlements?.let {
                arguments.putStringArray(ACCESS_ENTITLEMENTS, it.toTypedArray())
            }

            val fragment = NewsArticleFragment()
            fragment.arguments = arguments

            return fragment
        }

        /**
         * Builds the fragment for an article from a feed. Returns null, after showing the
         * no-access dialog, when a version-1 access check denies access.
         */
        @JvmStatic
        private fun createFragment(
            activity: Activity,
            newsAccess: NewsAccess,
            userProfile: UserProfile,
            newsDisplayConfiguration: NewsArticlesDisplayConfiguration?,
            localAdSlotIdentifier: String?,
            localeContext: LocaleContext,
            signInCallbacks: SignInCallbacks?,
            navigationSource: PageViewEventNavigationSource,
            article: NewsArticle,
            paywall: NewsPaywall?,
            groupId: String?,
            swipeDisabled: Boolean,
            updateFrontTabTracker: Boolean,
            modal: Boolean,
            forcedBackTitle: String?,
            dynamicFeedContent: DynamicFeedContent?,
        ): NewsArticleFragment? {
            // Swiping is off if either the article or the caller disables it; the flag goes into
            // building the swiper content.
            val actualSwipeDisabled = article.swipeDisabled || swipeDisabled

            // Dynamic feed content takes precedence; otherwise the content is built from the
            // group's feed for this article.
            val contentOrNull = dynamicFeedContent?.let { swiperContent(it) }

            val swiperContent =
                contentOrNull
                    ?: swiperContent(
                        userProfile,
                        groupId,
                        article.sourceFeedUrl,
                        actualSwipeDisabled,
                        article.uuid(),
                    )

            // The section name feeds the access check: "dynamic" for dynamic feeds, otherwise the
            // title of the section at the article's position found by articleIndex.
            val sectionName =
                if (dynamicFeedContent != null) {
                    "dynamic"
                } else {
                    val sourceFeedUrl = article.sourceFeedUrl
                    val sectionRow =
                        articleIndex(
                            sourceFeedUrl = sourceFeedUrl,
                            articles = swiperContent.articles,
                            contentHash = article.contentHash ?: "",
                            publisherId = article.publisherId,
                        )
                    sectionNameForPageIndex(sectionRow, swiperContent.sections)
                }

            val newsAccessConfig = paywall?.newsAccessConfig
            // Only a version-1 access config is checked; other configs, or no paywall, give null,
            // which lets the article open.
            val openAccess: V1ArticleOpenAccess? =
                if (newsAccessConfig is NewsAccessConfig.Version1) {
                    NewsAccessV1ArticleHelpers.INSTANCE.hasV1ArticleOpenAccess(
                        article, newsAccess, paywall, newsAccessConfig, navigationSource, sectionName,
                    )
                } else {
                    null
                }

            when (openAccess) {
                is V1ArticleOpenAccess.FullAccess -> {
                    // Full access; keep going with NewsArticleFragment and Swiper
                }

                is V1ArticleOpenAccess.FreeArticle -> {
                    // Free article; keep going with NewsArticleFragment and Swiper
                }

                is V1ArticleOpenAccess.NoAccess ->
                    {
                        // No access, show blocking dialog

                        // Providing "userProfile" because it has "isAuthenticated" and "userLoginEnabled" methods
                        showNoAccess(userProfile, activity, localeContext, signInCallbacks)
                        return null
                    }

                null -> {
                    // There's no paywall to impose rules to the article
                }
            }

            val sourceArticleId = Mutable(article.uuid())

            val arguments =
                Bundle().apply {
                    putString(SOURCE_ARTICLE_ID, sourceArticleId.value.toString())
                    putString(SOURCE_ARTICLE_PUBLISHER_ID, article.publisherId)
                    putString(SOURCE_ARTICLE_CONTENT_HASH, article.contentHash)
                    putString(SOURCE_FEED_URL, article.sourceFeedUrl)
                    putParcelable(KEY_NEWS_DISPLAY_CONFIGURATION, newsDisplayConfiguration)
                    putSerializable(NAVIGATION_SOURCE, navigationSource)
                    putString(KEY_LOCAL_AD_SLOT_IDENTIFIER, localAdSlotIdentifier)
                    putBoolean(UPDATE_FRONT_TAB, updateFrontTabTracker)
                    putString(GROUP_ID, groupId)
                    putBoolean(MODAL, modal)
                    putString(FORCED_BACK_TITLE, forcedBackTitle)
                    putParcelable(CONTENT, swiperContent)
                    userProfile.appConfig?.newsConfig?.universalLinkParserJs?.let {
                        putString(UNIVERSAL_LINK_PARSER_JS, it)
                    }
                    // Entitlements are always written here, taken from newsAccess.
                    putStringArray(ACCESS_ENTITLEMENTS, newsAccess.accessEntitlements.toTypedArray())
                }

            return NewsArticleFragment().apply {
                this.arguments = arguments
            }
        }

        /**
         * Entry point for opening a feed article: checks the network, builds the fragment and
         * hands it to the presenter. Returns false when blocked offline or when createFragment
         * returns null.
         */
        @JvmStatic
        fun pushNewsArticleFragment(
            activity: Activity,
            newsAccess: NewsAccess,
            userProfile: UserProfile,
            newsDisplayConfiguration: NewsArticlesDisplayConfiguration?,
            localAdSlotIdentifier: String?,
            localeContext: LocaleContext,
            signInCallbacks: SignInCallbacks?,
            navigationSource: PageViewEventNavigationSource,
            article: NewsArticle,
            paywall: NewsPaywall?,
            groupId: String?,
            swipeDisabled: Boolean = false,
            updateFrontTabTracker: Boolean = true,
            modal: Boolean = false,
            forcedBackTitle: String? = null,
            dynamicFeedContent: DynamicFeedContent? = null,
        ): Boolean {
            val isOnline = checkNetworkForOnlineArticle(activity, article)

            if (!isOnline) {
                return false
            } else {
                val fragment =
                    createFragment(
                        activity = activity,
                        newsAccess = newsAccess,
                        userProfile = userProfile,
                        newsDisplayConfiguration = newsDisplayConfiguration,
                        localAdSlotIdentifier = localAdSlotIdentifier,
                        localeContext = localeContext,
                        signInCallbacks = signInCallbacks,
                        navigationSource = navigationSource,
                        article = article,
                        paywall = paywall,
                        groupId = groupId,
                        swipeDisabled = swipeDisabled,
                        updateFrontTabTracker = updateFrontTabTracker,
                        modal = modal,
                        forcedBackTitle = forcedBackTitle,
                        dynamicFeedContent = dynamicFeedContent,
                    ) ?: return false

                Provider.libraryFragmentPresenter.last(NewsArticlePushFragmentLambda(fragment))

                return true
            }
        }

        /**
         * Offline blocks only articles that must load from an external URL, after a toast; every
         * other case returns true.
         */
        private fun checkNetworkForOnlineArticle(
            activity: Activity,
            article: NewsArticle,
        ): Boolean {
            val networkStateProvider = NetworkStateProvider(activity)
            val isOnline = networkStateProvider.isInternetConnectionAvailable()
            if (!isOnline && article.shouldBeLoadedFromExternalUrl()) {
                Toast.makeText(
                    activity,
                    LocaleContextHolder.INSTANCE.localeContext.getString(R.string.ui_article_not_available_in_offline_mode),
                    Toast.LENGTH_LONG,
                ).show()
                return false
            }
            return true
        }

        /**
         * Login is offered only to users who are not authenticated and have login enabled. The
         * dialog configuration comes from the app's paywall configuration and may be null.
         */
        private fun showNoAccess(
            userProfile: UserProfile,
            activity: Activity,
            localeContext: LocaleContext,
            signInCallbacks: SignInCallbacks?,
        ) {
            val loginAvailable = !userProfile.isAuthenticated() && userProfile.isUserLoginEnabled()
            val paywallConfigurationData =
                userProfile.appConfig?.paywallConfiguration
                    ?.paywallDisplayConfiguration
                    ?.noNewsAccessPaywallConfiguration
            NoNewsAccessPaywallAlertKt.showNoNewsAccessPaywallAlert(
                activity, localeContext, paywallConfigurationData, loginAvailable, signInCallbacks,
            )
        }

        // Tries progressively looser matches, reporting whenever a looser match was needed
        private fun articleIndex(
            sourceFeedUrl: String?,
            articles: List<NewsArticle>,
            contentHash: String,
            publisherId: String?,
        ): Int {
            // Without a feed URL, no search is tried at all.
            if (sourceFeedUrl == null) {
                return -1
            }
            // Searches in order: all three fields, then publisher id with feed, then content hash
            // alone, then publisher id alone. Example: an article whose content hash changed but
            // whose publisher id and feed still match is found by the second search and sends one
            // error report.
            val fullMatch =
                articles.indexOfFirst {
                    it.contentHash == contentHash && it.publisherId == publisherId && it.sourceFeedUrl == sourceFeedUrl
                }
            if (fullMatch != -1) {
                return fullMatch
            }
            val publisherAndFeedMatch =
                articles.indexOfFirst { it.publisherId == publisherId && it.sourceFeedUrl == sourceFeedUrl }
            if (publisherAndFeedMatch != -1) {
                RichieErrorReporting.INSTANCE.sendErrorReport(
                    "Article not found when filtering by publisherId, contentHash and sourceUrl, but it was found filtering by publisherId and sourceUrl",
                    "Extra info",
                    mapOf(
                        "ARTICLE_CONTENT_HASH" to contentHash,
                        "PUBLISHER_UUID" to publisherId,
                        "SECTION_URL" to sourceFeedUrl,
                    ),
                )
                return publisherAndFeedMatch
            }
            val contentHashMatch = articles.indexOfFirst { it.contentHash == contentHash }
            if (contentHashMatch != -1) {
                RichieErrorReporting.INSTANCE.sendErrorReport(
                    "Article not found when filtering by publisherId and sourceUrl OR by contentHash, publisherId and sourceUrl, but it was found by contentHash",
                    "Extra info",
                    mapOf(
                        "ARTICLE_CONTENT_HASH" to contentHash,
                        "PUBLISHER_UUID" to publisherId,
                        "SECTION_URL" to sourceFeedUrl,
                    ),
                )
                return contentHashMatch
            }
            val publisherMatch = articles.indexOfFirst { it.publisherId == publisherId }
            if (publisherMatch != -1) {
                RichieErrorReporting.INSTANCE.sendErrorReport(
                    "Article not found when filtering by UUID and sourceUrl OR by publisherId and sourceUrl OR by UUID, but it was found by publisherId",
                    "Extra info",
                    mapOf(
                        "ARTICLE_CONTENT_HASH" to contentHash,
                        "PUBLISHER_UUID" to publisherId,
                        "SECTION_URL" to sourceFeedUrl,
                    ),
                )
                return publisherMatch
            }
            return -1
        }

        /**
         * Empty string when no section starts at or before the page.
         */
        private fun sectionNameForPageIndex(
            index: Int,
            sections: List<TocViewEntry>,
        ): String {
            return titleFromSection(index, sections) ?: ""
        }

        /**
         * Walks the sections from last to first and returns the title of the first one whose start
         * page is at most index + 1, so start pages are one-based. Example: with starts 1, 5 and
         * 9, index 5 (page 6) gives the section starting at 5. A null start page never matches,
         * and an empty list gives null.
         */
        private fun titleFromSection(
            index: Int,
            sections: List<TocViewEntry>,
        ): String? {
            for (j in sections.reversed()) {
                val sectionStartPage = j.pageNumber ?: Int.MAX_VALUE
                if (sectionStartPage <= index + 1) {
                    return j.title
                }
            }
            return null
        }
    }
}
