/*
 * Opens a news article in a fragment. The companion's pushArticleFragment checks connectivity and
 * paywall access, then packs the article, display configuration, section and navigation source
 * into the arguments bundle and pushes the fragment through the library fragment presenter. When
 * the view is created, onViewCreated reads those arguments back, builds a
 * NewsArticleReaderController around the layout's containers and loads it. A close action reports
 * analytics and pops the fragment. The top bar is drawn with no buttons at first, then drawn again
 * once the feed article arrives and on each saved-articles emission.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import fi.selbenix.common.Log
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener.PageViewEventNavigationSource
import fi.selbenix.maggio.library.news.analytics.onArticlesViewClosed
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService
import fi.selbenix.maggio.library.paywall.NewsAccessV1ArticleHelpers
import fi.selbenix.maggio.library.paywall.V1ArticleOpenAccess
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.ScreenTrackerHolder
import fi.selbenix.maggio.library.ui.config.TopBarConfig
import fi.selbenix.maggio.library.ui.manageMiniplayer
import fi.selbenix.maggio.library.ui.setupTopBarInView
import fi.selbenix.rxjava.disposables.CompositeDisposable

import java.io.Serializable

// Typed bundle reads that use the class-based API where it is available.
private inline fun <reified T : Parcelable> Bundle.getParcelableCompat(key: String): T? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // From API 33 the class-checked read is used. Older versions read untyped and use a safe
        // cast, so a value of the wrong type comes back as null instead of throwing.
        getParcelable(key, T::class.java)
    } else {
        @Suppress("DEPRECATION")
        getParcelable<Parcelable>(key) as? T
    }

/**
 * Serializable counterpart of getParcelableCompat, with the same null result on a missing key or a
 * mismatched type.
 */
private inline fun <reified T : Serializable> Bundle.getSerializableCompat(key: String): T? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getSerializable(key, T::class.java)
    } else {
        @Suppress("DEPRECATION")
        getSerializable(key) as? T
    }

class NewsArticleReaderFragment : Fragment() {
    /**
     * Assigned only at the end of onViewCreated, so it stays null when required arguments are
     * missing. The lifecycle forwards therefore use safe calls.
     */
    private var newsArticleReaderController: NewsArticleReaderController? = null
    /**
     * Stays null when UserProfile.newInstance returns null. onViewCreated needs it non-null to
     * build the controller.
     */
    private var userProfile: UserProfile? = null
    private val screenTracker = ScreenTrackerHolder.getScreenTracker()

    /**
     * Holds the paywall close subscription, the saved-articles subscription and one miniplayer
     * subscription from every configureTopBar call.
     */
    private val disposeBag = CompositeDisposable()

    /**
     * Resolved once when the fragment is constructed. When it is null, no Bookmark button is
     * offered and the bookmark state is read as off.
     */
    internal val savedArticlesService: SavedArticlesService? = Provider.savedArticlesService.get()?.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The elvis return only ends onCreate early. Because the assignment is skipped, the field
        // keeps its null value.
        userProfile = UserProfile.newInstance(requireContext()) ?: return
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.m_news_article_reader, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The controller lives until the fragment itself is destroyed, not just its view. Clearing
        // the reference stops later onPause calls from reaching it.
        newsArticleReaderController?.onDestroy()
        newsArticleReaderController = null

        // onDestroyView only clears the bag so it can be reused if the view is recreated. dispose
        // here ends it for good.
        disposeBag.dispose()
    }

    override fun onDestroyView() {
        // Cleared before super so subscriptions that touch this view stop before the view
        // hierarchy is torn down.
        disposeBag.clear()
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        newsArticleReaderController?.onPause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing article or navigation source quietly leaves the reader empty with no
        // controller. A missing display configuration fails the checkNotNull below instead.
        val article = arguments?.getParcelableCompat<NewsArticle>(ARTICLE) ?: return
        val section = arguments?.getString(SECTION)
        // Falls back to the default top bar when there is no profile, no app config, or no top bar
        // entry.
        val topBarConfig = userProfile?.appConfig?.topBarConfig
            ?: TopBarConfig.defaultConfig

        val articlesDisplayConfiguration = checkNotNull(arguments?.getParcelableCompat<NewsArticlesDisplayConfiguration>(KEY_NEWS_DISPLAY_CONFIGURATION)) {
            "articlesDisplayConfiguration is null"
        }

        val navigationSource = arguments?.getSerializableCompat<PageViewEventNavigationSource>(NAVIGATION_SOURCE)
            ?: return
        
        val activity = requireActivity()
        val paymeterContainer = view.findViewById<ViewGroup>(R.id.m_paymeter_container)
        val overlayContainer = view.findViewById<ViewGroup>(R.id.m_overlay_container)
        val articleContainer = view.findViewById<FrameLayout>(R.id.m_article_container)

        val controller = NewsArticleReaderController(
            context = activity,
            view = view,
            meterContainerView = paymeterContainer,
            overlayContainer = overlayContainer,
            article = article,
            sectionName = section.orEmpty(),
            navigationSource = navigationSource,
            userProfile = userProfile!!,
            newsArticlesDisplayConfiguration = articlesDisplayConfiguration
        )

        // Shared by the paywall close request and the top bar close button. Without a paywall, the
        // counters report 0 and paymeterConsumed reports false. The close event is always sent
        // with a TAP gesture before the presenter pops this fragment.
        val close: () -> Unit = {
            screenTracker.currentScreenChanged("CloseArticleSwiper")

            controller.previousAnalyticsDataTracker?.let { tracker ->
                tracker.userDidNavigateToScreenWithAnalyticsData(currentAnalyticsData = tracker.currentSectionFrontAnalyticsData)
            }

            val paywall = controller.paywallController.paywall
            val remainingFreeArticles = paywall?.numberOfRemainingFreeArticles ?: 0
            val numberOfUsedFreeArticles = paywall?.numberOfUsedFreeArticles ?: 0
            val numberOfFreeArticlesForPeriod = paywall?.numberOfFreeArticlesForPeriod ?: 0
            val paymeterCounted = paywall?.paymeterConsumedByArticle(article = article) ?: false
            onArticlesViewClosed(
                article = article,
                navigationSource = navigationSource,
                gesture = Gesture.TAP,
                section = section.orEmpty(),
                paymeterRemainingCount = remainingFreeArticles,
                paymeterConsumedCount = numberOfUsedFreeArticles,
                freeArticlesForPeriod = numberOfFreeArticlesForPeriod,
                paymeterConsumed = paymeterCounted,
            )

            Provider.libraryFragmentPresenter.last {
                it.popFragment()
            }
        }

        // A close requested by the paywall goes through the same close action, so the analytics
        // event fires before the fragment is popped.
        controller.paywallController.closeListener.subscribe { close() }.disposeIn(disposeBag)

        // The first draw shows the placeholder bar at once. Each saved-articles emission draws the
        // bar again, so the bookmark state follows toggles. Every draw also starts a new feed
        // fetch.
        configureTopBarWithFetch(view, topBarConfig, close, article, activity)
        savedArticlesService?.articles?.subscribe {
            configureTopBarWithFetch(view, topBarConfig, close, article, activity)
        }?.disposeIn(disposeBag)

        // The safe call skips attaching the web view when the layout has no article container.
        articleContainer?.addView(controller.webViewWrapper.containerView)

        // The controller is stored only after load, so onPause and onDestroy act only on a
        // controller whose setup has completed.
        controller.load()
        newsArticleReaderController = controller
    }

    /**
     * Each call sets up the top bar in the view again and adds another miniplayer subscription to
     * the bag. The bag is released only by clear or dispose.
     */
    private fun configureTopBar(view: View, config: TopBarConfig, close: () -> Unit, share: List<String>, modes: Map<String, Boolean>, cb: Map<String, () -> Unit>) {
        val miniplayer = setupTopBarInView(
            view,
            config,
            share,
            AppLogoPosition.LEFT,
            modes,
            cb,
            close
        )
        val miniplayerConfig = userProfile?.appConfig?.miniplayerConfig
        manageMiniplayer(miniplayer, miniplayerConfig).disposeIn(disposeBag)
    }

    private fun configureTopBarWithFetch(view: View, config: TopBarConfig, close: () -> Unit, article: NewsArticle, activity: FragmentActivity) {
        // Placeholder bar with no buttons, no callbacks and the bookmark off, shown until the feed
        // article is fetched.
        configureTopBar(view, config, close, emptyList(), mapOf("Bookmark" to false), emptyMap())

        // On success the bar is drawn again with the real buttons. On failure a warning is logged
        // and the placeholder stays.
        Provider.newsNetworking.last { networking ->
            networking.articleFeedArticle(article).subscribeBy(
                onError = { Log.warn("Failed to fetch article for $article: $it") },
                onSuccess = { articleFeedArticle -> configureTopBarWithArticle(activity, view, config, close, articleFeedArticle) }
            )
        }
    }

    private fun configureTopBarWithArticle(activity: FragmentActivity, view: View, config: TopBarConfig, close: () -> Unit, articleFeedArticle: NewsArticleFeedArticle) {
        val share: () -> Unit = {
            shareWithArticleFeedArticle(articleFeedArticle, activity)
        }
        val bookmark: () -> Unit = {
            savedArticlesService?.toggleArticle(articleFeedArticle.publisherId)
        }

        val callbacks = mapOf(
            "Share" to share,
            "Bookmark" to bookmark
        )
        // Share comes before Bookmark. For example, an article with no share link, while the
        // saved-articles service exists, gets only the Bookmark button.
        val buttons = mutableListOf<String>()
        if (articleFeedArticle.shareLinkUrl != null) {
            buttons.add("Share")
        }
        if (savedArticlesService != null) {
            buttons.add("Bookmark")
        }
        // Reads the latest saved set without subscribing. With no value yet, or a publisherId that
        // is not in the set, the bookmark shows as off.
        val bookmarkState = savedArticlesService?.articles?.value?.contains(articleFeedArticle.publisherId) ?: false
        configureTopBar(view, config, close, buttons, mapOf("Bookmark" to bookmarkState), callbacks)
    }

    companion object {
        private const val ARTICLE = "ARTICLE"
        private const val KEY_NEWS_DISPLAY_CONFIGURATION = "news_display_configuration"
        private const val SECTION = "SECTION"
        private const val NAVIGATION_SOURCE = "NAVIGATION_SOURCE"

        /**
         * Blocks only when the device is offline and the article must load from an external URL.
         * In that case it shows a long toast with the localized message and returns false.
         */
        private fun checkNetwork(activity: Activity, article: NewsArticle): Boolean {
            val isOffline = !NetworkStateProvider(activity).isInternetConnectionAvailable()
            val isExternalUrl = article.shouldBeLoadedFromExternalUrl()
            if (isOffline && isExternalUrl) {
                Toast.makeText(
                    activity,
                    LocaleContextHolder.INSTANCE.getLocaleContext().getString(R.string.ui_article_not_available_in_offline_mode),
                    Toast.LENGTH_LONG
                ).show()
                return false
            }
            return true
        }

        private fun checkPaywall(article: NewsArticle, context: PaywallContext?, section: String?): Boolean {
            val config = context?.newsPaywall?.newsAccessConfig
            // A null context, a missing paywall, or any config other than Version1 allows the
            // article without further checks.
            if (config !is NewsAccessConfig.Version1) {
                return true
            }

            val access = NewsAccessV1ArticleHelpers.INSTANCE.hasV1ArticleOpenAccess(
                article,
                context.newsAccess,
                context.newsPaywall,
                config,
                context.navigationSource,
                section
            )
            // Only a NoAccess result blocks the article. Every other access result lets it open.
            if (access is V1ArticleOpenAccess.NoAccess) {
                return false
            }
            return true
        }

        /**
         * The keys written here must match those read in onViewCreated. The navigation source is
         * stored as Serializable, and the article and configuration as Parcelable.
         */
        private fun createFragment(article: NewsArticle, configuration: NewsArticlesDisplayConfiguration, section: String?, navigationSource: PageViewEventNavigationSource): Fragment {
            val fragment = NewsArticleReaderFragment()
            val args = Bundle()
            args.putParcelable(ARTICLE, article)
            args.putParcelable(KEY_NEWS_DISPLAY_CONFIGURATION, configuration)
            args.putString(SECTION, section)
            args.putSerializable(NAVIGATION_SOURCE, navigationSource)
            fragment.arguments = args
            return fragment
        }

        private fun showNoAccess(context: PaywallContext?, activity: Activity) {
            context ?: return
            // The alert offers sign-in only when the user is not authenticated and login is
            // enabled. Otherwise it is shown without the sign-in prompt.
            val showNoAccess = !context.userProfile.isAuthenticated && context.userProfile.isUserLoginEnabled
            val localeContext = context.localeContext
            val configuration = context.userProfile.appConfig
                ?.paywallConfiguration
                ?.paywallDisplayConfiguration
                ?.noNewsAccessPaywallConfiguration

            NoNewsAccessPaywallAlertKt.showNoNewsAccessPaywallAlert(activity, localeContext, configuration, showNoAccess, context.signInCallbacks)
        }

        /**
         * Returns true only when the fragment is pushed. It returns false when offline on an
         * external-URL article, or when the paywall denies access, which also shows the no-access
         * alert.
         */
        fun pushArticleFragment(
            activity: Activity,
            article: NewsArticle,
            newsArticlesDisplayConfiguration: NewsArticlesDisplayConfiguration,
            section: String,
            navigationSource: PageViewEventNavigationSource,
            context: PaywallContext?
        ): Boolean {
            if (!checkNetwork(activity, article)) {
                return false
            }

            if (!checkPaywall(article, context, section)) {
                showNoAccess(context, activity)
                return false
            }

            val fragment = createFragment(article, newsArticlesDisplayConfiguration, section, navigationSource)
            Provider.libraryFragmentPresenter.last {
                // The fragment is pushed under a fixed tag, so every article opened this way
                // shares the same tag.
                it.pushFragment(fragment, "NewNewsArticleFragment")
            }
            return true
        }
    }
}
