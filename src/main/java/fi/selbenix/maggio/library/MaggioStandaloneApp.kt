/*
 * Bootstraps the standalone library app in stages. The constructor wires networking and global
 * providers, waits for the app set identifier, and then starts an app config sync; when a stored
 * config already exists it also starts a fallback timer. Whichever calls initialize first, the
 * sync-end broadcast or the timer, configures the components in a fixed dependency order and then
 * runs continueLaunch. continueLaunch zips seven asynchronous prerequisites, one of them a subject
 * that the entitlement listeners complete, and finishes setup on the UI scheduler before telling
 * the AppLaunchListener the app is ready. After launch, lifecycle and app config callbacks refresh
 * entitlements, feeds and ad setup.
 */
package fi.selbenix.maggio.library

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.webkit.WebView

import androidx.appcompat.app.AppCompatDelegate
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.Gson

import fi.selbenix.ads.CustomWebViewUserAgentHolder
import fi.selbenix.ads.NormalClock
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.Scopes
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.UserAgent
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.playservices.AppSetIdProvider
import fi.selbenix.common.playservices.AppSetInfo
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.isCompleted
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.urldownload.CronetFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.AppdataNetworkingPrivateApi
import fi.selbenix.editions.EditionsStaticProvider
import fi.selbenix.editions.internal.ads.AdManagerHolder
import fi.selbenix.editions.internal.ads.EpaperAdPlacementMode
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder
import fi.selbenix.editions.internal.entitlements.DistEntitlementsInitializer
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder
import fi.selbenix.editions.internal.entitlements.EditionsDownloadInfoProviderHolder
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.editions.internal.event.AnalyticsEventWriter
import fi.selbenix.editions.internal.io.DistUrlProvider
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.service.MaggioPrivateApi
import fi.selbenix.editions.internal.service.SyncBroadcaster
import fi.selbenix.editions.internal.util.AdsPrivateApi
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.ads.configureBannerAdProviders
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.EditionsScreenIdUpdatingAnalytics
import fi.selbenix.maggio.library.analytics.EventIdDecorator
import fi.selbenix.maggio.library.analytics.IapAnalyticsInjector
import fi.selbenix.maggio.library.analytics.IssueDownloadEventListener
import fi.selbenix.maggio.library.analytics.LibraryAnalyticsEventLogger
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTrackerHolder
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.assetpacks.AssetPackMigratorKt
import fi.selbenix.maggio.library.billing.PurchaseManagerProvider
import fi.selbenix.maggio.library.bookmarks.BookmarksSetup
import fi.selbenix.maggio.library.bookshelflist.ListAPI
import fi.selbenix.maggio.library.bookshelflist.ListAPICache
import fi.selbenix.maggio.library.bookshelflist.ListAPINetworking
import fi.selbenix.maggio.library.bookshelflist.ListAPIParser
import fi.selbenix.maggio.library.bookshelflist.ListAPIService
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.editions.EditionsTokenProvider
import fi.selbenix.maggio.library.entitlements.DistFreeTokenGateway
import fi.selbenix.maggio.library.entitlements.EditionsDownloadInfoProviderImpl
import fi.selbenix.maggio.library.entitlements.EditionsIssueMetadataEntitlementsProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsAnalyticsDataStore
import fi.selbenix.maggio.library.entitlements.EntitlementsEndpoint
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsProviderImpl
import fi.selbenix.maggio.library.entitlements.EntitlementsWorkerEntitlementsProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsWorkerEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProvider
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProviderImpl
import fi.selbenix.maggio.library.entitlements.UserProfilePurchasedProductsGateway
import fi.selbenix.maggio.library.entitlements.UserTokenGateway
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.event.LibraryEventLoggersCreator
import fi.selbenix.maggio.library.event.UIEventHelperKt.registerFirstLaunchIfNeeded
import fi.selbenix.maggio.library.io.AppConfigUpdate
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.model.AppDebugInfoProvider
import fi.selbenix.maggio.library.model.AppDebugInfoProviderHolder
import fi.selbenix.maggio.library.model.PrivacyPolicyConsentSetupKt.createPrivacyPolicyConsent
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.n3k.ConfigSelector
import fi.selbenix.maggio.library.n3k.ConfigSelectorHolder
import fi.selbenix.maggio.library.n3k.DriverFactory
import fi.selbenix.maggio.library.n3k.FeedStylingControllerHolder
import fi.selbenix.maggio.library.n3k.SavedArticles
import fi.selbenix.maggio.library.n3k.TypefaceMetrics
import fi.selbenix.maggio.library.news.ArticlesHttpPrecacher
import fi.selbenix.maggio.library.news.DateFormatter
import fi.selbenix.maggio.library.news.FeedTransformer
import fi.selbenix.maggio.library.news.MergeAssetAccess
import fi.selbenix.maggio.library.news.MergeCallerFactory
import fi.selbenix.maggio.library.news.NewsArticleDateFormatter
import fi.selbenix.maggio.library.news.NewsArticlesTracker
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.news.NewsFeedsUpdater
import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.OfflineEnabledArticlesObserver
import fi.selbenix.maggio.library.news.analytics.NewsArticleAnalyticsDataAggregator
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesRelatedFeedsUpdater
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService
import fi.selbenix.maggio.library.notifications.FirebaseTokenUpdateListener
import fi.selbenix.maggio.library.notifications.NotificationRequestHandler
import fi.selbenix.maggio.library.notifications.configureNotificationChannel
import fi.selbenix.maggio.library.notifications.deleteNotificationChannel
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.paywall.AccessLevelAnalytics
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.ExternalUserIdAndUsernameAnalytics
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.reviews.ReviewPromptManager
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LogOutInteractor
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinatorHolder
import fi.selbenix.maggio.library.ui.ScreenTrackerHolder
import fi.selbenix.maggio.library.util.FetchHolder
import fi.selbenix.maggio.library.util.PicassoHolder
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.richiefetch.Fetch
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleEmitter
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.SingleSubject

import java.io.File
import java.net.URL

import kotlinx.coroutines.launch

import org.chromium.net.CronetEngine
import org.json.JSONObject

/**
 * Acts as the callbacks target of its own ApplicationLifecycle, as the profile's app config
 * listener and as an entitlements listener, so all three kinds of event come back into this
 * object. Many of the collaborators it builds are published to Provider or to holder objects, and
 * other code reaches them there rather than through this class.
 */
internal class MaggioStandaloneApp(
    internal val application: Application,
    internal val userProfile: UserProfile,
    private val notificationsManager: NotificationsManager,
) : ApplicationLifecycle.Callbacks, UserProfile.AppConfigListener, IssueAccessInformationProvider.Listener {
    /**
     * initialize calls onAppInitializationFailed with LaunchError.APP_CONFIG_404.code or
     * LaunchError.APP_CONFIG.code when a sync ends with no app config. continueLaunch calls
     * onAppReadyToLaunch only after all of its launch singles succeed.
     */
    interface AppLaunchListener {
        fun onAppReadyToLaunch()
        fun onAppInitializationFailed(code: String)
    }

    private val appConfigUpdate = AppConfigUpdate.INSTANCE
    /**
     * Runs the fallback initialize. initialize removes this handler's pending callbacks once it
     * gets past its null checks, and a successful run makes those checks fail later, so a second
     * trigger does nothing.
     */
    private val delayedInitializationHandler: Handler = AndroidVersionUtils.currentLooperHandler()
    private val analyticsEventWriter = AnalyticsEventWriter
    /**
     * Set from the editions single in continueLaunch. It stays null when the editions SDK is off,
     * and the updateFeed calls in the refresh paths are then skipped.
     */
    private var editionsStandalone: EditionsStandalone? = null

    internal val applicationLifecycle = ApplicationLifecycle(this)

    internal val assetPackDownloader: AssetPackDownloader = AssetPackDownloader()
    internal val assetPackDownloadRetryHandler: Handler =
        Handler(Looper.getMainLooper())
    private val backgroundExecutor = ExecutorPool.getCpuExecutor()
    private val mainThreadExecutor = UiThreadExecutor
    internal val sharedPreferences: SharedPreferences = AndroidVersionUtils.legacyPreferences(application)
    private val firebaseTokenUpdateListener = FirebaseTokenUpdateListener(sharedPreferences)
    private val productDetailManagerProvider = PurchaseManagerProvider
    private val externalUserIdAndUsernameAnalytics = ExternalUserIdAndUsernameAnalytics.INSTANCE

    internal val remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator = RemoteDataUpdateCoordinatorHolder.getRemoteDataUpdateCoordinator()
    private val networkStateProvider = NetworkStateProvider(application)

    private var appSetInfo: AppSetInfo? = null
    private val n3kConfigSelector = ConfigSelector.makeLive(userProfile)
    private var iapAnalyticsInjector: IapAnalyticsInjector? = null
    private var articlesHttpPrecacher: ArticlesHttpPrecacher? = null
    private var newsFeedsUpdatesObserver: NewsFeedsUpdatesObserver? = null
    private var offlineEnabledArticlesObserver: OfflineEnabledArticlesObserver? = null
    private var savedArticlesRelatedFeedsUpdater: SavedArticlesRelatedFeedsUpdater? = null
    private var accessLevelAnalytics: AccessLevelAnalytics? = null
    private var reviewPromptManager: ReviewPromptManager? = null
    /**
     * False until the first onAppToForeground, which only flips it. Because of this, the
     * foreground at launch is not counted as a resumed session.
     */
    private var appLaunched = false
    /**
     * Completed at most once, by appLaunchEntitlementsRefreshCompleted, and zipped into
     * continueLaunch. The launch therefore waits until the first entitlements refresh has
     * succeeded, failed or been skipped.
     */
    private val waitForAppLaunchEntitlementsRefresh: SingleSubject<Unit> =
        SingleSubject.create()

    internal val updateNewsFeedsNotifier = UpdateNewsFeedsNotifier.INSTANCE
    internal val launchLogListener = MaggioLaunchLogListenerHolder.INSTANCE

    private val newsFeedsUpdater = NewsFeedsUpdater(userProfile, sharedPreferences)

    /**
     * Holds the app id the current ad manager was built with; resetAdManagerIfNeeded compares it
     * with the latest config. Null means either no ad manager was created here or it has been
     * invalidated.
     */
    private var currentAppIdentifier: String? = null
    /**
     * These two are non-null only between startAppConfigSync and a successful initialize.
     * initialize needs both, so clearing them turns later sync-end broadcasts and timer runs into
     * no-ops.
     */
    private var appConfigSyncLocalBroadcastManager: LocalBroadcastManager? = null
    private var appConfigBroadcastReceiver: BroadcastReceiver? = null

    var appLaunchListener: AppLaunchListener? = null

    init {
        // Forces light mode when the resource forbids dark mode. The setter runs only when the
        // current default differs from MODE_NIGHT_NO.
        if (!application.resources.getBoolean(R.bool.m_allow_dark_mode) &&
            AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_NO
        ) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }

        Provider.userProfile.set(userProfile)
        AppInstallIdentifier.provider = AppInstallIdentifier(sharedPreferences)

        launchLogListener.onLogChanged("Initializing networking")
        // The networking instance is created and published first, because the urlAsyncFactory,
        // Fetch, DistributionServiceProvider and NotificationRequestHandler below all receive it.
        val appdataNetworking = AppdataNetworkingPrivateApi.createAppdataNetworking(application)
        EditionsStaticProvider.getAppdataNetworking().set(appdataNetworking)

        Provider.urlAsyncFactory.set(
            UrlAsyncFactory(
                appdataNetworking,
            )
        )
        NativeRequestQueueProvider.INSTANCE.configure(application)

        launchLogListener.onLogChanged("Initializing fetch")
        Fetch(
            application.filesDir,
            File(application.filesDir, "fetch-temp"),
            appdataNetworking
        ).let { fetch ->
            FetchHolder.fetch = fetch
        }

        launchLogListener.onLogChanged("Configuring utils")
        ProductAccessInformationProvider.configure(application)

        appConfigUpdate.configure(application, assetPackDownloader)
        userProfile.addAppConfigListener(this)

        launchLogListener.onLogChanged("Configuring notification channels")

        launchLogListener.onLogChanged("Configuring singleton instance")
        val issuesEtagStore = userProfile.issuesEtagStore
        // Both lambdas read the profile each time they are called. Later changes to authorization
        // or to the config's server name are therefore seen without configuring again.
        val authProvider = { userProfile.authorization }
        val distributionServiceProvider = { userProfile.appConfig?.serverName }
        DistributionServiceProvider.configure(
            issuesEtagStore,
            authProvider,
            distributionServiceProvider,
            appdataNetworking,
            application.getString(R.string.m_distribution_service_endpoint),
            editionsIssueListUrlProvider = { userProfile.appConfig?.editionsIssueListUrl }
        )

        NotificationRequestHandler.configure(appdataNetworking)

        // FLAG_DEBUGGABLE is a bit in the flags mask, and a nonzero AND means the build is
        // debuggable. Alpha builds also get WebView contents debugging.
        val isDebuggable = (application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (isDebuggable || AlphaBuildSettings.isAlphaBuild()) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // Both read whatever app config the profile already holds; onAppConfigUpdated applies them
        // again after each config change.
        updateUrlProvider()
        setUrlDownloadQueueSettingsFromAppconfig()

        val appSetInfoObservable = initAppSetIdentifier()
        // The callback's second argument is not read. appSetInfo is stored before the sync starts
        // because configureAnalytics, reached through initialize, returns early while appSetInfo
        // is null.
        appSetInfoObservable
            .subscribe { appSetInfo, _ ->
                this.appSetInfo = appSetInfo
                startAppConfigSync(appdataNetworking)
                configureDelayedInitializationHandler(appdataNetworking)
            }
            .ignoreDisposable()

        ConfigSelectorHolder.inject(n3kConfigSelector)
    }

    /**
     * Several paths call this: this class's listener methods, the legacy JWT listener, and direct
     * calls when no refresh starts. The completion check makes the step log and onSuccess happen
     * only once.
     */
    private fun appLaunchEntitlementsRefreshCompleted() {
        if (waitForAppLaunchEntitlementsRefresh.isCompleted()) {
            return
        }

        launchLogListener.onStepCompleted(LaunchCompletedSteps.REFRESH_ENTITLEMENTS.value)
        waitForAppLaunchEntitlementsRefresh.onSuccess(Unit)
    }

    /**
     * Needs the access information provider from configureEntitlementsProvider and the paywall
     * from configurePaywall, so initApplication calls it after both. Without a provider nothing is
     * created, and configureAppInfoProvider then gets null.
     */
    private fun configureAccessLevelAnalytics() {
        val issueAccessInformationProvider = Provider.issueAccessInformationProvider.get() ?: return

        accessLevelAnalytics = AccessLevelAnalytics(
            issueAccessInformationProvider,
            Provider.paywall.value,
            Provider.jwtProvider.get(),
        )
    }

    /**
     * Builds at most one ad manager per configured state. It returns when one is already
     * configured or when the config lacks the app id. It records the id so resetAdManagerIfNeeded
     * can detect a change, and it runs from initApplication and again on every app config update.
     */
    private fun configureAdManager(appdataNetworking: IAppdataNetworking) {
        if (AdManagerHolder.isConfigured()) return
        val appConfig = userProfile.appConfig
        if (appConfig == null || !appConfig.hasRichieAppId()) {
            return
        }

        val richieAppId = appConfig.richieAppId ?: return
        val adManager = AdsPrivateApi.createAdManager(
            application,
            richieAppId,
            userProfile.storageLocation(),
            appdataNetworking,
            false,
        )
        adManager.setUsesSlotAds()
        currentAppIdentifier = richieAppId

        AdManagerHolder.configure(adManager)
    }

    /**
     * Returns when event logging is already configured, so it runs once. It also returns while the
     * app set info is still null, which leaves a later call free to configure analytics.
     */
    private fun configureAnalytics() {
        val sharedAnalytics = LibraryAnalytics
        if (sharedAnalytics.isEventLoggingConfigured()) return
        val appSetInfo = this.appSetInfo ?: return
        val httpAnalyticsConfiguration = userProfile.httpAnalyticsConfiguration

        val urlDownloadQueue = URLDownloadQueue("Event logger queue", application)
        val userAgent = UserAgent.getUserAgent(application)

        val loggers =
            LibraryEventLoggersCreator.createLoggers(
                application,
                appSetInfo,
                httpAnalyticsConfiguration,
                urlDownloadQueue,
                userAgent ?: "unknown",
                AnalyticsLoggersConsentProvider,
                AnalyticsLoggersConfigurer,
            )

        val screenIdCoordinator = ScreenIdCoordinator()
        ScreenTrackerHolder.screenTracker.addListener(screenIdCoordinator)

        sharedAnalytics.configure(
            loggers,
            AnalyticsSessionIdCoordinator(),
            EventIdDecorator.INSTANCE,
            screenIdCoordinator
        )

        sharedAnalytics.setSignedIn(userProfile.isAuthenticated())

        externalUserIdAndUsernameAnalytics.start(application)

        // The issue catalog goes to the writer only when the config says the editions SDK is
        // disabled; with the SDK enabled or no config, the writer gets null. The !! throws if the
        // holder has no catalog in that branch.
        if (userProfile.appConfig?.isEditionsSdkEnabled() == false) {
            analyticsEventWriter.configure(
                userProfile.pageViewIncludesDuration,
                EditionsScreenIdUpdatingAnalytics(
                    LibraryAnalyticsEventLogger.INSTANCE
                ),
                IssueCatalogHolder.getIssueCatalog()!!
            )
        } else {
            analyticsEventWriter.configure(
                userProfile.pageViewIncludesDuration,
                EditionsScreenIdUpdatingAnalytics(
                    LibraryAnalyticsEventLogger.INSTANCE
                ),
                null
            )
        }

        // With a consent object, a listener is added and CCPAOptOut is true exactly when the
        // accepted key set is empty; for example, zero accepted keys gives true. Without a consent
        // object the attribute is false.
        Provider.privacyPolicyConsent.get()?.let { consent ->
            consent.addListener(ConfigureAnalyticsConsentListener())

            sharedAnalytics.addExternalAttributes(mapOf("CCPAOptOut" to consent.acceptedKeys.isEmpty()))
        } ?: run {
            sharedAnalytics.addExternalAttributes(mapOf("CCPAOptOut" to false))
        }

        PreviousScreenAnalyticsDataTrackerHolder.INSTANCE.configure(sharedAnalytics)
    }

    /**
     * Takes a snapshot of the signed-in state and of accessLevelAnalytics at call time.
     * setUserTokenInAnalytics fills in the user token later, after launch.
     */
    private fun configureAppInfoProvider() {
        val userAgent = UserAgent.getUserAgent(application)
        val appDebugInfoProvider = AppDebugInfoProvider(
            { application },
            userAgent ?: "unknown",
            appSetInfo?.identifier
        )
        appDebugInfoProvider.accessLevelAnalytics = accessLevelAnalytics
        appDebugInfoProvider.signedIn = userProfile.isAuthenticated()
        AppDebugInfoProviderHolder.appDebugInfoProvider = appDebugInfoProvider
    }

    /**
     * Skipped when the config has no debugging configuration, so the networking keeps its previous
     * analytics setting.
     */
    private fun configureAppdataNetworkingPrivacy(appdataNetworking: IAppdataNetworking) {
        val debuggingConfiguration = userProfile.appConfig?.debuggingConfiguration ?: return
        appdataNetworking.setSendNetworkAnalytics(debuggingConfiguration.enableAppdataNetworkingAnalytics)
    }

    /**
     * Sets the provider on every path, with an empty Optional when the config has no books
     * section. The isSet guard then stops later calls in either case.
     */
    private fun configureBooks() {
        if (Provider.bookLibraryController.isSet()) return

        val booksConfig = userProfile.appConfig?.booksConfig

        if (booksConfig != null) {
            val bookLibraryController = BookLibraryController
            Provider.bookLibraryController.set(Optional(BookLibraryController))
            bookLibraryController.start(
                application,
                AdManagerHolder.adManager(),
                object : BookLibraryController.TokenProvider {
                    // Read on each token request, so the book library sees whatever JWT the
                    // current provider holds.
                    override fun token(): String? = Provider.jwtProvider.get()?.jwt
                },
                appIdentifier = booksConfig.appIdentifier
            )
        } else {
            Provider.bookLibraryController.set(Optional(null))
        }
    }

    /**
     * Schedules the fallback only when a stored config exists, because initialize cannot succeed
     * without one; otherwise the launch waits for the sync broadcast. postDelayed takes
     * milliseconds, so this fires after 2.5 seconds.
     */
    private fun configureDelayedInitializationHandler(appdataNetworking: IAppdataNetworking) {
        if (userProfile.hasAppConfig()) {
            delayedInitializationHandler.postDelayed({ initialize(appdataNetworking) }, 2500L)
        }
    }

    /**
     * The throwable's message, the launch error code, goes to the launch log and on to
     * ContinueLaunchErrorHandler, which reports it and retries the launch.
     */
    private val continueLaunchErrorCallback = { t: Throwable ->
        launchLogListener.onLogChanged("Failed to launch app")
        launchLogListener.onLogChanged(t.message ?: "failure")
        ContinueLaunchErrorHandler(this).invoke(t)
    }

    /**
     * Builds the entitlements provider for dist-free configs and publishes it as the JWT provider,
     * entitlements provider and token gateway. It returns null, publishing nothing, when the
     * config has no entitlements URL.
     */
    private fun configureDistFreeEntitlementsProvider(
        appConfig: AppConfig,
        appdataNetworking: IAppdataNetworking
    ): EntitlementsProvider? {
        val entitlementsUrl = appConfig.entitlementsUrl ?: return null
        UserProfilePurchasedProductsGateway.INSTANCE.configure(userProfile)

        val urlAsyncFactory = UrlAsyncFactory(appdataNetworking)
        // Evaluated on every refresh attempt. With disableEntitlementsRefreshInBackground true and
        // the app in background it gives false; every other combination gives true.
        val allowNetworkUpdate = {
            !(appConfig.disableEntitlementsRefreshInBackground && applicationLifecycle.appInBackground)
        }
        val defaultGson = GsonProvider.defaultGson
        val tokenGateway = DistFreeTokenGateway(userProfile)

        val entitlementsProvider = EntitlementsProviderImpl(
            endpoint = EntitlementsEndpoint.create(
                url = entitlementsUrl,
                method = appConfig.entitlementsMethod,
            ),
            downloadFactory = urlAsyncFactory,
            tokenGateway = tokenGateway,
            purchasedProductsGateway = UserProfilePurchasedProductsGateway.INSTANCE,
            gson = defaultGson,
            entitlementsAnalyticsDataStore = EntitlementsAnalyticsDataStore(application, defaultGson),
            allowNetworkUpdate = allowNetworkUpdate,
        ).also { provider ->
            provider.addAccessInformationUpdatesListener(this)
            provider.analyticsDataObservable.subscribeBy(onNext = DistFreeEntitlementsAnalytics).ignoreDisposable()
        }

        Provider.jwtProvider.set(entitlementsProvider)
        Provider.entitlementsProvider.set(entitlementsProvider)
        Provider.tokenGateway.set(tokenGateway)

        val editionsIssueMetadataUrl = appConfig.editionsIssueMetadataUrl
        if (editionsIssueMetadataUrl != null) {
            EditionsDownloadInfoProviderHolder.downloadInfoProvider =
                EditionsDownloadInfoProviderImpl(
                    url = URL(editionsIssueMetadataUrl),
                    downloadFactory = urlAsyncFactory,
                    jwtProvider = entitlementsProvider,
                )
        }
        // Purchase info is published only when the paywall configuration lists IAP products;
        // otherwise the provider is left as it was.
        appConfig.paywallConfiguration?.iapProducts?.let { iapProducts ->
            Provider.purchaseInfoProvider.set(
                PurchaseInfoProviderImpl(
                    UserProfilePurchasedProductsGateway.INSTANCE,
                    iapProducts
                )
            )
        }

        if (!entitlementsProvider.refreshEntitlementsIgnoringExpiry()) {
            // No refresh was started, so no listener update will follow
            appLaunchEntitlementsRefreshCompleted()
        }

        return entitlementsProvider
    }

    /**
     * Runs once, since it returns when an access provider is already set or when there is no
     * config. The dist-free flag picks the provider family, and a null result leaves the provider
     * unset.
     */
    private fun configureEntitlementsProvider(appdataNetworking: IAppdataNetworking) {
        val appConfig = userProfile.appConfig ?: return

        if (Provider.issueAccessInformationProvider.get() != null) {
            return
        }

        val issueAccessInformationProvider = if (appConfig.isDistFree()) {
            configureDistFreeEntitlementsProvider(appConfig, appdataNetworking)
        } else {
            configureLegacyEntitlementsProviders(appConfig, appdataNetworking)
        }

        if (issueAccessInformationProvider != null) {
            Provider.issueAccessInformationProvider.set(issueAccessInformationProvider)
        }
    }

    private fun configureGlobalUISettings() {
        val tintColor = userProfile.appConfig?.colorsConfiguration?.libraryTintColor ?: return
        CommonIntentLauncher.configureCommonIntentLauncher(tintColor.colorForCurrentTheme(application))
    }

    /**
     * Only the first entitlements provider becomes the JWT provider. Its listener refreshes the
     * dist entitlements after each worker update, and it completes the launch wait on both success
     * and failure.
     */
    private fun configureJwtProviderLegacy(entitlementsProvider: EntitlementsProvider) {
        if (Provider.jwtProvider.get() != null) {
            return
        }

        launchLogListener.onLogChanged("Refreshing Entitlements")
        entitlementsProvider.addAccessInformationUpdatesListener(object :
            IssueAccessInformationProvider.Listener {
            override fun issueAccessInformationProviderDidUpdateAccessInformation(
                issueAccessInformationProvider: IssueAccessInformationProvider,
            ) {
                DistEntitlementsProviderHolder.getDistEntitlementsProvider()?.refreshEntitlements()
                appLaunchEntitlementsRefreshCompleted()
            }

            override fun issueAccessInformationUpdateDidFailWithError(
                issueAccessInformationProvider: IssueAccessInformationProvider,
                error: Throwable,
            ) {
                appLaunchEntitlementsRefreshCompleted()
            }
        })
        Provider.jwtProvider.set(entitlementsProvider)
    }

    /**
     * Gathers every available access source into one MultiEntitlementsProvider in this order:
     * worker, IAP verify, dist, then editions metadata, which is added unconditionally. For
     * example, with only an IAP verify URL and products configured and no dist provider held, the
     * list is IAP verify followed by editions metadata.
     */
    private fun configureLegacyEntitlementsProviders(
        appConfig: AppConfig,
        appdataNetworking: IAppdataNetworking,
    ): IssueAccessInformationProvider {
        val accessInformationProviders = ArrayList<IssueAccessInformationProvider>()

        val tokenGateway = UserTokenGateway(userProfile)
        Provider.tokenGateway.set(tokenGateway)

        val entitlementsWorkerProvider =
            appConfig.entitlementsWorkerUrl?.let { entitlementsWorkerUrl ->
                val entitlementsProvider = EntitlementsWorkerEntitlementsProviderHolder.INSTANCE.configure(
                    URL(entitlementsWorkerUrl),
                    appdataNetworking,
                    sharedPreferences,
                    File(application.filesDir, "entitlements_worker_data.json"),
                    tokenGateway,
                )

                // Checked before the provider is published. Entitlements judged useless cause a
                // logout, which then starts the config sync again.
                forceLogoutIfStoredTokenIsUseless(entitlementsProvider)

                Provider.entitlementsProvider.set(entitlementsProvider)
                configureJwtProviderLegacy(entitlementsProvider)

                // When background refresh is disabled and the app is in background, no refresh is
                // requested and no listener is added. The launch wait is therefore completed here
                // directly.
                val appInBackground = applicationLifecycle.appInBackground
                if (appConfig.disableEntitlementsRefreshInBackground && appInBackground) {
                    launchLogListener.onLogChanged("Entitlements - disabled - app in background")
                    appLaunchEntitlementsRefreshCompleted()
                } else {
                    entitlementsProvider.addAccessInformationUpdatesListener(this)
                    // A false result means no refresh started, so no listener update will arrive;
                    // completing here keeps the launch from waiting for it.
                    if (!entitlementsProvider.forceRefreshOfEntitlements()) {
                        launchLogListener.onLogChanged("Entitlements - done - did not start")
                        appLaunchEntitlementsRefreshCompleted()
                    }
                }

                accessInformationProviders.add(entitlementsProvider)
                entitlementsProvider
            } ?: run {
                // Without a worker URL there is nothing to wait for, so the wait is completed and
                // the worker slot stays null.
                launchLogListener.onLogChanged("Entitlements - no url")
                appLaunchEntitlementsRefreshCompleted()
                null
            }

        val iapVerifyUrl = appConfig.iapVerifyUrl
        val iapProducts = appConfig.paywallConfiguration?.iapProducts
        // IAP verification needs both a URL and a product list; if either is absent, purchase info
        // is explicitly set to null.
        if (iapVerifyUrl != null && iapProducts != null) {
            val purchasedProductsGateway = UserProfilePurchasedProductsGateway.INSTANCE
            purchasedProductsGateway.configure(userProfile)

            val configuredIapProvider = IapVerifyEntitlementsProviderHolder.INSTANCE.configure(
                URL(iapVerifyUrl),
                appdataNetworking,
                iapProducts,
                purchasedProductsGateway,
                tokenGateway,
                File(application.filesDir, "iap_verify_data.json")
            )

            Provider.purchaseInfoProvider.set(configuredIapProvider)
            val iapEntitlementsProvider = IapVerifyEntitlementsProviderHolder.INSTANCE.getIapVerifyEntitlementsProvider()
            iapEntitlementsProvider.verifyEntitlements()
            accessInformationProviders.add(iapEntitlementsProvider)

            iapAnalyticsInjector = IapAnalyticsInjector(iapEntitlementsProvider)
        } else {
            Provider.purchaseInfoProvider.set(null)
        }

        // The lambdas read the profile on each call. The global attributes JSON is written under
        // global_attributes in shared preferences and also applied to analytics. The JWT provider
        // passed here is the one configureJwtProviderLegacy set, or null when there was no worker
        // URL.
        if (appConfig.isMaggioEnabled()) {
            DistEntitlementsInitializer.configure(
                userProfile.publisherDataStore,
                userProfile.issuesJsonAlertConfigurationStore,
                { userProfile.authorization },
                { userProfile.maggioToken },
                { userProfile.clearAuthorization() },
                { userProfile.setTokenAuthorization(it as String) },
                LegacyEntitlementsNotificationType,
                { json ->
                    sharedPreferences.edit().putString("global_attributes", json.toString()).apply()
                    LibraryAnalytics.setExtraGlobalAttributes(json as JSONObject)
                },
                LegacyEntitlementsSignedToken,
                appdataNetworking,
                Provider.jwtProvider.get(),
                sharedPreferences,
                application,
                mainThreadExecutor,
                backgroundExecutor,
                appConfig.editionsIssueMetadataUrl?.let { URL(it) },
                appConfig.serverName != null
            )
        }

        // The worker provider forwards its access updates to the dist provider, so dist
        // entitlements follow worker changes. Both also join the combined list.
        DistEntitlementsProviderHolder.getDistEntitlementsProvider()
            ?.also { distEntitlementsProvider ->
                entitlementsWorkerProvider?.addAccessInformationUpdatesListener(
                    distEntitlementsProvider
                )

                accessInformationProviders.add(distEntitlementsProvider)
            }

        accessInformationProviders.add(
            EditionsIssueMetadataEntitlementsProvider(appConfig.editionsIssueMetadataUrl)
        )

        return MultiEntitlementsProvider(accessInformationProviders)
    }

    /**
     * Configures the issue downloader only when a config exists and the editions SDK is off, and
     * the !! expects an issue catalog in that mode. The ConfigProvider reads the profile on each
     * call, so zoom, key and iv changes take effect without configuring again.
     */
    private fun configureMaggioSpecifics() {
        val appConfig = userProfile.appConfig
        if (appConfig != null && !appConfig.isEditionsSdkEnabled()) {
            IssueDownloader.INSTANCE.configure(
                application,
                userProfile.storageLocation(),
                object : IssueDownloader.ConfigProvider {
                    override fun issueMaxZoomFactor(): Float = userProfile.zoomFactor
                    override fun dataEncryptionKey(): String? = userProfile.appConfig?.key
                    override fun dataEncryptionIv(): String? = userProfile.appConfig?.iv
                    override fun isDebug(): Boolean = false
                },
                IssueDownloadEventListener(),
                { message, throwable -> Librarian.reportError(message, throwable) },
                LibrarianCallback(this),
                IssueCatalogHolder.getIssueCatalog()!!.onDiskEditionsProvider,
            )
        }
    }

    /**
     * Configures the reader singleton once; later calls find it configured and do nothing. It
     * reads the ad manager holder and needs a non-null display, and the !! throws if there is
     * none.
     */
    fun ensureMaggioStandalone() {
        if (!Maggio.isInstanceConfigured()) {
            Maggio.configureInstance(AdManagerHolder.adManager(), AndroidVersionUtils.display(application)!!, application)

            val bookmarksProvider = Provider.bookmarksProvider.value?.value
            MaggioPrivateApi.injectBookmarksGateway(Maggio.getInstance(), bookmarksProvider)

            // A missing config or mode defaults to PREPLACED, which passes false; only DYNAMIC
            // passes true. Crosswords are enabled only when the config flag is explicitly true.
            val epaperAdPlacementMode =
                userProfile.appConfig?.epaperAdPlacementMode ?: EpaperAdPlacementMode.PREPLACED
            fi.selbenix.editions.internal.service.MaggioPrivateApi.injectPreplacedAdsMode(
                Maggio.getInstance(),
                epaperAdPlacementMode == EpaperAdPlacementMode.DYNAMIC
            )

            fi.selbenix.editions.internal.service.MaggioPrivateApi.injectEnableCrosswords(
                Maggio.getInstance(),
                userProfile.appConfig?.enableCrosswords == true,
            )
        }
    }

    /**
     * The tracker is published as soon as tab configurations exist. The analytics aggregator also
     * needs a token gateway, so without one only the tracker is configured.
     */
    private fun configureMraidContextInjection() {
        val tabConfigs = userProfile.tabConfigurations
        if (tabConfigs == null) {
            Log.error("Tabs config not found trying to configure mraid context injection")
            return
        }

        val newsArticlesTracker =
            NewsArticlesTracker(tabConfigs).also {
                NewsArticlesTracker.configuredInstance = it
            }

        val tokenGateway = Provider.tokenGateway.get() ?: return
        NewsArticleAnalyticsDataAggregator(
            newsArticlesTracker,
            tokenGateway,
        ).also { newsArticleAnalyticsDataAggregator ->
            NewsArticleAnalyticsDataAggregator.configuredInstance =
                newsArticleAnalyticsDataAggregator
        }
    }

    /**
     * Returns the cached engine at once when there is one. Otherwise it builds the engine on the
     * CPU executor, stores it in the provider and then emits it, so later calls get the cached
     * copy.
     */
    internal fun configureNewsCronetEngine(): Single<CronetEngine> {
        val cached = Provider.newsCronetInstance.value
        if (cached != null) {
            return Single.just(cached)
        }

        return Single.create { emitter: SingleEmitter<CronetEngine> ->
            (backgroundExecutor).execute {
                val newsCache = File(application.cacheDir, "news-cache")
                val cronetEngine = CronetFactory.create(
                    application,
                    false,
                    CronetFactory.CacheConfig(newsCache, 1048576000L)
                )
                Provider.newsCronetInstance.update(cronetEngine)

                emitter.onSuccess(cronetEngine)
            }
        }
    }

    /**
     * Builds a separate download queue with its own news-feeds cache directory and hands it to the
     * overload that does the configuring.
     */
    private fun configureNewsFeedProviderHolder(savedArticlesService: SavedArticlesService?) {
        val newsFeedCacheDownloader =
            URLDownloadQueue(
                "news_feeds",
                application,
                cacheConfig = CronetFactory.CacheConfig(
                    File(application.cacheDir, "news-feeds"),
                    104857600L
                )
            )

        configureNewsFeedProviderHolder(newsFeedCacheDownloader, mraidFileProvider(), savedArticlesService)
    }

    /**
     * Creates the default channel on every call. The downloads channel exists only while Maggio is
     * enabled and is deleted otherwise, and the old default channel id is always deleted. Channel
     * names come from the locale context.
     */
    private fun configureNotificationChannels() {
        val defaultNotificationChannelName =
            LocaleContextHolder.localeContext.getString(R.string.ui_default_notification_channel_name)
        val defaultNotificationChannelId =
            application.getString(R.string.default_notification_channel_id)
        configureNotificationChannel(application, defaultNotificationChannelId, defaultNotificationChannelName, false)

        if (userProfile.appConfig?.isMaggioEnabled() == true) {
            val downloadsNotificationChannelName =
                LocaleContextHolder.localeContext.getString(R.string.ui_downloads_notification_channel_name)
            val downloadsNotificationChannelId =
                application.getString(R.string.downloads_notification_channel_id)
            configureNotificationChannel(application, downloadsNotificationChannelId, downloadsNotificationChannelName, true)
        } else {
            val downloadsNotificationChannelId =
                application.getString(R.string.downloads_notification_channel_id)
            deleteNotificationChannel(application, downloadsNotificationChannelId)
        }

        val oldDefaultNotificationChannelId =
            application.getString(R.string.old_default_notification_channel_id)
        deleteNotificationChannel(application, oldDefaultNotificationChannelId)
    }

    /**
     * Sets nothing unless the config has a news config, a remote articles config and a download
     * base URL. The chain runs from feed updates to offline-enabled articles to the precacher that
     * downloads them through the given engine, and the three instances are kept in fields.
     */
    private fun configureOfflineArticlesCacher(mainCronetEngine: CronetEngine) {
        val appConfig = userProfile.appConfig ?: return
        val newsConfig = appConfig.newsConfig ?: return
        val remoteArticlesConfig = newsConfig.remoteArticlesConfig ?: return
        val downloadBaseUrl = remoteArticlesConfig.remoteArticlesDownloadBaseUrl ?: return

        val outputFunction = userProfile.appConfig?.newsConfig?.feedFilterFunctionJs?.let { jsonFilterFunction ->
            FeedTransformer(jsonFilterFunction)
        }

        val newsFeedsUpdatesObserver = NewsFeedsUpdatesObserver(userProfile, sharedPreferences)
        val offlineEnabledArticlesObserver = OfflineEnabledArticlesObserver(newsFeedsUpdatesObserver.getFeedsObservable())
        val newsNetworking = NewsNetworking(mainCronetEngine, outputFunction, downloadBaseUrl)
        val articlesHttpPrecacher = ArticlesHttpPrecacher(application, newsNetworking, offlineEnabledArticlesObserver.getArticlesObservable())

        this.newsFeedsUpdatesObserver = newsFeedsUpdatesObserver
        this.offlineEnabledArticlesObserver = offlineEnabledArticlesObserver
        this.articlesHttpPrecacher = articlesHttpPrecacher
        Provider.newsNetworking.update(newsNetworking)
    }

    /**
     * Needs a paywall config and an access provider, so it runs after
     * configureEntitlementsProvider. For subscription products with identifiers a and b, the
     * manager gets the array [a, b]. An empty list configures nothing, and a null product list
     * returns before that check.
     */
    private fun configurePaywall() {
        val paywallConfiguration = userProfile.appConfig?.paywallConfiguration ?: return

        val newsPaywallMeterConfig = paywallConfiguration.newsPaywallMeterConfig
        val issueAccessInformationProvider = Provider.issueAccessInformationProvider.get() ?: return
        val paywall =
            NewsPaywall.create(
                application,
                newsPaywallMeterConfig,
                issueAccessInformationProvider,
                userProfile.appConfig?.newsConfig?.accessConfig,
                PaywallArticleSingleFactory,
                Provider.jwtProvider.get()
            )
        Provider.paywall.update(paywall)

        val productIdentifiers = paywallConfiguration.iapProducts?.subscriptionProducts?.let { list ->
            val result = ArrayList<String>(list.size)
            for (item in list) {
                result.add(item.identifier)
            }
            result
        } ?: return

        if (productIdentifiers.isNotEmpty()) {
            productDetailManagerProvider.configure(
                subscriptionProductIdentifiers = productIdentifiers.toTypedArray()
            )
        }
    }

    /**
     * Depends on an asset pack already being held; continueLaunch calls it only after the asset
     * pack single has succeeded.
     */
    private fun configurePaywallHtmlProvider() {
        val assetPack = AssetPackHolder.getAssetPack() ?: return
        AssetPackHtmlProvider.INSTANCE.configure(assetPack, mraidFileProvider())
    }

    /**
     * Rebuilt from initApplication and again on each config update, so the published consent
     * follows the latest privacy and external CMP settings.
     */
    private fun configurePrivacyPolicyConsent() {
        Provider.privacyPolicyConsent.set(
            createPrivacyPolicyConsent(
                userProfile.appConfig?.privacyPolicyConfiguration,
                userProfile.appConfig?.externalCmpConfig,
                application,
                sharedPreferences
            )
        )
    }

    /**
     * Without a config, the tab group provider is left unset and only an error is logged.
     */
    private fun configureProvider() {
        Provider.localNewsFeedIdListManager.set(LocalNewsFeedIdListManager(sharedPreferences))

        userProfile.appConfig?.let { appConfig ->
            Provider.tabGroupConfigProvider.set(appConfig)
        } ?: Log.error("TabGroupConfigProvider couldn't be initialized because appconfig is missing")
    }

    /**
     * The manager exists only when the config has a review prompt section; onAppLaunched then
     * calls its tracker.
     */
    private fun configureReviewPromptManager() {
        val currentAppConfig = userProfile.appConfig ?: return
        val config = currentAppConfig.reviewPromptConfig ?: return
        reviewPromptManager = ReviewPromptManager(config, sharedPreferences).also { promptManager ->
            ReviewPromptManager.configuredInstance = promptManager
        }
    }

    /**
     * Returns null and publishes an empty Optional when there is no bookshelf config or no
     * saved-articles list id, so the provider holds a value in every case. Otherwise each JWT
     * emission triggers a saved articles update.
     */
    private fun configureSavedArticlesService(appdataNetworking: IAppdataNetworking): SavedArticlesService? {
        val bookshelfListConfig =
            userProfile.appConfig?.bookshelfListConfig ?: run {
                Provider.savedArticlesService.set(Optional(null))
                return null
            }

        val listId = bookshelfListConfig.listIds["saved-articles"] ?: run {
            Provider.savedArticlesService.set(Optional(null))
            return null
        }

        val gson = Gson()
        val jwtProvider = Provider.jwtProvider.get()
        val jwtObservable = jwtProvider?.jwtObservable
        jwtObservable?.subscribeBy { updateSavedArticles() }?.ignoreDisposable()
        val listAPI = ListAPI(bookshelfListConfig.baseUrl, gson, jwtProvider)
        val listAPIParser = ListAPIParser(gson)
        val listAPINetworking = ListAPINetworking(listAPI, URLSingleFactory.make(appdataNetworking), listAPIParser)

        val cacheDirectory = File(application.cacheDir, "saved-articles-cache")
        val cache = ListAPICache(cacheDirectory)
        val listApiService = ListAPIService(listId, 10, listAPINetworking, listAPIParser, cache)
        return SavedArticlesService(listApiService, application).also { savedArticlesService ->
            Provider.savedArticlesService.set(Optional(savedArticlesService))
        }
    }

    /**
     * Needs the provider built by configureAppInfoProvider, so initApplication calls it
     * afterwards. It returns without configuring when that provider is absent.
     */
    private fun configureWebViewCustomWebUserAgent() {
        val appDebugInfoProvider = AppDebugInfoProviderHolder.appDebugInfoProvider ?: return
        CustomWebViewUserAgentHolder.configureCustomWebViewUserAgent(
            application,
            "2023050550",
            appDebugInfoProvider.appName,
            appDebugInfoProvider.versionNumber
        )
    }

    /**
     * Entitlement success and entitlement failure both complete the launch wait. A failed refresh
     * therefore never blocks the launch, it only logs that it continues.
     */
    override fun issueAccessInformationProviderDidUpdateAccessInformation(
        issueAccessInformationProvider: IssueAccessInformationProvider,
    ) {
        launchLogListener.onLogChanged("Entitlements refreshed")
        appLaunchEntitlementsRefreshCompleted()
    }

    override fun issueAccessInformationUpdateDidFailWithError(
        issueAccessInformationProvider: IssueAccessInformationProvider,
        error: Throwable,
    ) {
        launchLogListener.onLogChanged("Entitlements refresh failed - continuing")
        appLaunchEntitlementsRefreshCompleted()
    }

    /**
     * All seven singles must succeed; any single error goes to continueLaunchErrorCallback with
     * its launch error code.
     */
    fun continueLaunch() {
        launchLogListener.onLogChanged("Continue launching")

        val firebaseIdIdObservable = firebaseTokenUpdateListener.ensureFirebaseId()
        val assetPackObservable = downloadAssetPackIfNeeded()
        val tokenObservable = getUserToken()
        val singles = Singles.zipToTuple(
            firebaseIdIdObservable,
            assetPackObservable,
            tokenObservable,
            waitForAppLaunchEntitlementsRefresh,
            prepareEditions(),
            loadIssues(),
            configureNewsCronetEngine(),
        )
        // Results are handled on the UI scheduler. Only the user token, the editions optional and
        // the engine are read; the other singles just gate the launch. Editions is stored before
        // refreshContentAfterLaunch reads it, and the listener is told before the session starts.
        singles
            .observeOn(UiScheduler.scheduler)
            .subscribeBy(
                continueLaunchErrorCallback,
                { (_, _, userToken, _, editionEnginesOptional, _, cronetEngine) ->
                    setUserTokenInAnalytics(userToken)
                    configurePaywallHtmlProvider()
                    configurePicasso(cronetEngine)
                    configureOfflineArticlesCacher(cronetEngine)
                    Provider.editionsStandalone.set(editionEnginesOptional.value)
                    editionsStandalone = editionEnginesOptional.value
                    EditionsStaticProvider.getAppdataNetworking().get { appdataNetworking ->
                        setupBookmarks(appdataNetworking)
                    }
                    launchLogListener.onLogChanged("App ready to launch")
                    launchLogListener.onStepCompleted(
                        LaunchCompletedSteps.APP_READY_TO_LAUNCH.value
                    )
                    appLaunchListener?.onAppReadyToLaunch()
                    analyticsStartSession()
                    onAppLaunched()
                    refreshContentAfterLaunch()
                    registerLaunchEvent()
                }
            )
    }

    /**
     * Completes only after migration completes and the downloader returns an asset pack; a
     * migration error fails it with the asset pack launch code.
     */
    internal fun downloadAssetPackIfNeeded(): Single<AssetPack> {
        // The log line is written when the single is built, not when it runs, so the call in
        // configureNewsFeedProviderHolder writes it as well.
        launchLogListener.onLogChanged("Downloading asset pack")
        return Single.create { emitter: SingleEmitter<AssetPack> ->
            AssetPackMigratorKt.migrateAssetPackDataIfNeeded(application).subscribeBy(onSuccess = {
                AssetPackDownloadStarter(this, emitter).invoke(Unit)
            }, onError = {
                emitter.onError(Exception(LaunchError.ASSET_PACK.code))
            })
        }
    }

    private fun forceLogoutIfStoredTokenIsUseless(provider: EntitlementsWorkerEntitlementsProvider) {
        if (provider.areEntitlementsUseless()) {
            // The logout cancels the launch's config and library updates: the config sync (whose
            // end syncs the library) starts again once the logout is done.
            LogOutInteractor(application).logOut {
                ForceLogoutLogger()
                Provider.appConfigUpdater.get(StartAppConfigSyncAction)
            }
        }
    }

    /**
     * Fails at once when no ad manager is configured, and continueLaunchErrorCallback then gets
     * the message AdManager not available. Otherwise UserTokenListener receives the emitter.
     */
    internal fun getUserToken(): Single<String> {
        launchLogListener.onLogChanged("Getting user token")
        return Single.create { emitter: SingleEmitter<String> ->
            if (!AdManagerHolder.isConfigured()) {
                emitter.onError(Exception("AdManager not available"))
                return@create
            }
            AdsPrivateApi.getUserToken(AdManagerHolder.adManager(), UserTokenListener(this, emitter))
        }
    }

    private fun initAppSetIdentifier(): Single<AppSetInfo> {
        launchLogListener.onLogChanged("Initializing app set id")
        return AppSetIdProvider.appSetIdentifier(application)
    }

    /**
     * The order follows dependencies. Consent comes before banner providers and analytics.
     * Entitlements come before saved articles, news feeds and the paywall, since those read the
     * published JWT provider or access provider. The paywall precedes access level analytics,
     * which precedes the app info provider, which precedes the WebView user agent.
     */
    private fun initApplication(appdataNetworking: IAppdataNetworking) {
        launchLogListener.onLogChanged("Configuring components")
        configureAdManager(appdataNetworking)
        configureProvider()
        configureNotificationChannels()
        configurePrivacyPolicyConsent()
        configureBannerAdProviders(
            userProfile.appConfig, Provider.privacyPolicyConsent.get(), application.applicationContext,
        )
        configureAnalytics()
        configureEntitlementsProvider(appdataNetworking)
        configureLoginStateProvider()
        val savedArticlesService = configureSavedArticlesService(appdataNetworking)
        configureNewsFeedProviderHolder(savedArticlesService)
        configureSavedArticlesRelatedFeedsUpdater(savedArticlesService)
        configureAppdataNetworkingPrivacy(appdataNetworking)
        configurePaywall()
        configureAccessLevelAnalytics()
        configureAppInfoProvider()
        configureWebViewCustomWebUserAgent()
        configureGlobalUISettings()
        configureMraidContextInjection()
        configureReviewPromptManager()
        configureBooks()
        configureMaggioSpecifics()
        launchLogListener.onStepCompleted(LaunchCompletedSteps.INIT_APP.value)
        launchLogListener.onLogChanged("Configuring components, done!")
    }

    /**
     * Reached from the sync-end receiver with the broadcast's status or from the timer with the
     * default 0. After a successful run it returns silently, because the receiver fields have been
     * cleared.
     */
    private fun initialize(appdataNetworking: IAppdataNetworking, statusCode: Int = 0) {
        launchLogListener.onLogChanged("Initializing")

        val manager = appConfigSyncLocalBroadcastManager ?: return
        val receiver = appConfigBroadcastReceiver ?: return

        delayedInitializationHandler.removeCallbacksAndMessages(null)

        // The receiver is unregistered and forgotten before initApplication, so later sync-end
        // broadcasts cannot run initialization again.
        if (userProfile.hasAppConfig()) {
            manager.unregisterReceiver(receiver)
            appConfigSyncLocalBroadcastManager = null
            appConfigBroadcastReceiver = null

            initApplication(appdataNetworking)
            continueLaunch()
        } else {
            // A 404 status maps to APP_CONFIG_404; anything else, including the default 0, maps to
            // APP_CONFIG. The receiver stays registered, so the retried sync's end calls
            // initialize again.
            if (statusCode == 404) {
                appLaunchListener?.onAppInitializationFailed(LaunchError.APP_CONFIG_404.code)
            } else {
                appLaunchListener?.onAppInitializationFailed(LaunchError.APP_CONFIG.code)
            }

            // Request the app config again so that the launch can be retried
            Provider.appConfigUpdater.get(StartAppConfigSyncAction)
        }
    }

    /**
     * Succeeds at once when the editions SDK is enabled. Otherwise, and also when there is no
     * config, it waits for the first catalog update after updateIssues. The listener removes
     * itself before emitting, so it emits once, and it ignores onIssuesInformationUpdated.
     */
    internal fun loadIssues(): Single<Unit> {
        return if (userProfile.appConfig?.isEditionsSdkEnabled() == true) {
            Single.just(Unit)
        } else {
            Single.create { emitter: SingleEmitter<Unit> ->
                val issueCatalog = IssueCatalogHolder.getIssueCatalog()
                if (issueCatalog != null) {
                    issueCatalog.addListener(object : IssueCatalog.Listener {
                        override fun onCatalogUpdated() {
                            issueCatalog.removeListener(this)
                            emitter.onSuccess(Unit)
                        }

                        override fun onIssuesInformationUpdated() {}
                    })
                    issueCatalog.updateIssues()
                } else {
                    emitter.onError(Exception("Unable to get issue catalog"))
                }
            }
        }
    }

    /**
     * Falls back to the app's files directory when the storage helper returns no folder for the
     * chosen storage location.
     */
    private fun maggioNewsDir(): String {
        val storageOption = userProfile.storageLocation()
        val folder = DataStorage.maggioNewsDir(application, storageOption)

        return folder?.absolutePath ?: application.filesDir.absolutePath
    }

    /**
     * Falls back to the app's cache directory when no remote articles folder is available.
     */
    private fun maggioRemoteArticlesDir(): String {
        val storageOption = userProfile.storageLocation()
        val folder = DataStorage.maggioRemoteArticlesDir(application, storageOption)

        return folder?.absolutePath ?: application.cacheDir.absolutePath
    }

    /**
     * Returns a function rather than a file, so the ad manager state is checked on each call. The
     * function gives null while no ad manager is configured, including after
     * resetAdManagerIfNeeded invalidates one.
     */
    private fun mraidFileProvider(): () -> File? {
        return {
            if (AdManagerHolder.isConfigured()) {
                AdsPrivateApi.getMraidFile(AdManagerHolder.adManager())
            } else {
                null
            }
        }
    }

    /**
     * Only a launch into the foreground logs the launch event and counts toward the review prompt.
     */
    private fun onAppLaunched() {
        if (!applicationLifecycle.appInBackground) {
            LibraryAnalytics.write(
                Event.create("Did Launch To Foreground")
            )
            reviewPromptManager?.tracker?.onAppLaunch()
        }
    }

    private fun prepareEditions(): Single<Optional<EditionsStandalone>> {
        val appConfig = userProfile.appConfig
        // Editions initialize only when a config exists and enables the SDK; otherwise the zip
        // gets an empty Optional at once.
        return if (appConfig == null || !appConfig.isEditionsSdkEnabled()) {
            Single.just(Optional(null))
        } else {
            initEditions()
        }
    }

    /**
     * Only the news feed update is bracketed by the coordinator's start and finish calls. The
     * editions feed and saved articles refresh on their own.
     */
    private fun refreshContentAfterLaunch() {
        remoteDataUpdateCoordinator.onStartedUpdatingData()
        newsFeedsUpdater.updateNewsFeeds {
            remoteDataUpdateCoordinator.onFinishedUpdatingData()
        }
        editionsStandalone?.updateFeed()
        updateSavedArticles()
    }

    private fun registerLaunchEvent() {
        (backgroundExecutor).execute {
            registerFirstLaunchIfNeeded(sharedPreferences)
        }
    }

    /**
     * The config, news and editions updates need a connection. News feeds update inside the config
     * callback, whose result flag is ignored, so they run after either outcome. Saved articles
     * update regardless of connectivity.
     */
    private fun remoteDataUpdates() {
        if (networkStateProvider.isInternetConnectionAvailable()) {
            remoteDataUpdateCoordinator.onStartedUpdatingData()
            updateAppConfig { _ ->
                newsFeedsUpdater.updateNewsFeeds {
                    remoteDataUpdateCoordinator.onFinishedUpdatingData()
                }
            }
            editionsStandalone?.updateFeed()
        }

        updateSavedArticles()
    }

    /**
     * Acts only when both an ad manager and a recorded id exist. Example: recorded id x and config
     * id y causes invalidation and clears the id, so the following configureAdManager builds a
     * manager for y. A config without an id also differs, and then no new manager is built.
     */
    private fun resetAdManagerIfNeeded() {
        if (!AdManagerHolder.isConfigured() || currentAppIdentifier == null) return
        val appConfig = userProfile.appConfig ?: return

        if (!currentAppIdentifier.equals(appConfig.richieAppId)) {
            AdsPrivateApi.invalidate(AdManagerHolder.adManager())
            AdManagerHolder.invalidate()
            currentAppIdentifier = null
        }
    }

    private fun analyticsStartSession() {
        LibraryAnalytics.startSession()
    }

    private fun configureNewsFeedProviderHolder(
        cacheDownloader: URLDownloadQueue,
        mraidFileProvider: (() -> File?),
        savedArticlesService: SavedArticlesService?,
    ) {
        // Remove the legacy news directory
        val fileDir = application.filesDir
        // Runs on every configuration, before the feed provider factory is set up.
        Helpers.deleteDirectory(File(fileDir, "maggionews"))

        val tabConfigurations = userProfile.tabConfigurations

        // A filter function is applied only when it is non-blank; a missing or blank function
        // leaves outputFunction null.
        val outputFunction = userProfile.appConfig?.newsConfig?.feedFilterFunctionJs?.takeIf { it.isNotBlank() }?.let { jsonFilterFunction ->
            FeedTransformer(jsonFilterFunction)
        }

        // Lists the names of EDITABLE_FEED tab groups, skipping groups with a null name, and is
        // null when the config has no tab groups. For example, group A that is editable and group
        // B of another type give [A].
        val editableFeedIds: ArrayList<String>? = userProfile.appConfig?.tabGroups?.let { tabGroups ->
            ArrayList<String>().apply {
                tabGroups.forEach { group ->
                    if (group.getType() == TabGroupConfig.Type.EDITABLE_FEED) {
                        group.name?.let { add(it) }
                    }
                }
            }
        }

        val beaconPoster = ImpressionBeaconPoster.makeURLDownloading(cacheDownloader)
        // Merged feeds get asset access from a fresh asset pack single and download through the
        // same cached news queue as the feeds.
        val mergeCallerFactory = MergeCallerFactory(
            downloadAssetPackIfNeeded().map(MergeAssetAccess.Companion::newWithAssetPack),
            Schedulers.computation(),
            urlSingleFactory = URLSingleFactory.make(cacheDownloader),
        )

        NewsFeedProviderFactoryHolder.INSTANCE.configure(
            cacheDownloader,
            mraidFileProvider,
            maggioNewsDir(),
            outputFunction,
            { tabId: String ->
                tabConfigurations?.firstOrNull { it.identifier == tabId }?.newsFeedConfig?.url
            },
            { tabId: String ->
                tabConfigurations?.firstOrNull { it.identifier == tabId }?.newsFeedConfig?.mergeConfig
            },
            { feedUrl: String ->
                tabConfigurations?.firstOrNull { it.newsFeedConfig?.url == feedUrl }?.newsFeedConfig
            },
            mergeCallerFactory,
            editableFeedIds,
            beaconPoster,
            applicationLifecycle,
            Provider.jwtProvider.get(),
        )

        // Without a saved articles service the styling driver gets an empty SavedArticles; with
        // one, it gets the live articles and a toggle that writes through the service.
        val savedArticles = if (savedArticlesService == null) {
            SavedArticles()
        } else {
            SavedArticles(
                savedArticlesService.articles,
                NewsFeedSavedArticlesToggle(savedArticlesService),
            )
        }

        // The 24-hour setting is read once here, so the date formatter keeps this value until this
        // method runs again.
        val is24HourFormat = DateFormat.is24HourFormat(application.applicationContext)
        val dateFormatter = DateFormatter(is24HourFormat)
        val newsDateFormatter = NewsArticleDateFormatter(dateFormatter)
        val clock = NormalClock()
        val typefaceMetrics = TypefaceMetrics()
        val n3kDriverFactory = DriverFactory(newsDateFormatter, clock, typefaceMetrics, savedArticles)

        FeedStylingControllerHolder.INSTANCE.setFactory(NewsFeedStylingFactory(n3kDriverFactory))
    }

    private fun configureLoginStateProvider() {
        Provider.loginStateProvider.set(LoginStateProvider())
    }

    private fun configurePicasso(cronetEngine: CronetEngine) {
        PicassoHolder.configure(application, cronetEngine)
    }

    private fun configureSavedArticlesRelatedFeedsUpdater(savedArticlesService: SavedArticlesService?) {
        if (savedArticlesService == null) return
        savedArticlesRelatedFeedsUpdater = SavedArticlesRelatedFeedsUpdater(userProfile, savedArticlesObserver = savedArticlesService.articles)
    }

    /**
     * Fails when no entitlements provider was published, which happens for a dist-free config
     * without an entitlements URL. Otherwise InitEditionsLambda runs in the main scope and is
     * handed the emitter.
     */
    private fun initEditions(): Single<Optional<EditionsStandalone>> {
        return Single.create { emitter: SingleEmitter<Optional<EditionsStandalone>> ->
            launchLogListener.onLogChanged("Initializing editions")
            val adManager = AdManagerHolder.adManager()
            val entitlementsProvider = Provider.entitlementsProvider.get()
            if (entitlementsProvider == null) {
                emitter.onError(Exception("No entitlements provider"))
                return@create
            }
            val editionsTokenProvider = EditionsTokenProvider(entitlementsProvider)
            Scopes.main.launch {
                InitEditionsLambda(this@MaggioStandaloneApp, editionsTokenProvider, adManager, emitter).invoke()
            }
        }
    }

    private fun updateAppConfig(onCompletionCallback: (Boolean) -> Unit) {
        Provider.appConfigUpdater.get(UpdateAppConfigAction(onCompletionCallback))
    }

    /**
     * Calls update only when the provider holds a service; an empty Optional does nothing.
     */
    private fun updateSavedArticles() {
        Provider.savedArticlesService.get { optional -> optional.value?.update() }
    }

    override fun onAppConfigUpdated() {
        EditionsStaticProvider.getAppdataNetworking().get { appdataNetworking ->
            resetAdManagerIfNeeded()
            configureAdManager(appdataNetworking)
            updateUrlProvider()
            setUrlDownloadQueueSettingsFromAppconfig()
            NotificationRequestHandler.sendDeferredRequests()
            configureAppdataNetworkingPrivacy(appdataNetworking)
            configurePrivacyPolicyConsent()
            setupBookmarks(appdataNetworking)
        }
    }

    override fun onAppToBackground() {
        // Pending page events are written before the background event and the session end.
        analyticsEventWriter.logPendingEvents()
        LibraryAnalytics.write(
            Event.create("Did Move To Background")
        )
        LibraryAnalytics.endSession()
    }

    override fun onAppToForeground() {
        notificationsManager.updateRegistration()

        // Entitlements refresh on every foreground, including the first. The first call then only
        // sets appLaunched and returns, so the session resume, foreground event and remote updates
        // run from the second foreground on.
        DistEntitlementsProviderHolder.getDistEntitlementsProvider()?.refreshEntitlements()
        Provider.entitlementsProvider.get()?.refreshEntitlementsIgnoringExpiry()

        if (!appLaunched) {
            appLaunched = true
            return
        }

        LibraryAnalytics.resumeSession()

        LibraryAnalytics.write(
            Event.create("Did Move To Foreground")
        )

        remoteDataUpdates()
    }

    /**
     * Called after launch and on every config update, and it builds a new token refresher each
     * time. The identifier lambda is handed to the refresher rather than evaluated here.
     */
    fun setupBookmarks(appdataNetworking: IAppdataNetworking) {
        val authorizationTokenRefresher = AuthorizationTokenRefresher(appdataNetworking, userProfile, application.getString(R.string.m_distribution_service_endpoint)) { Librarian.getAuthorizationIdentifier(application) }
        BookmarksSetup.configureBookmarks(application, userProfile, authorizationTokenRefresher, appdataNetworking)
    }

    private fun setUrlDownloadQueueSettingsFromAppconfig() {
        // With no config, error reporting stays enabled, because the flag defaults to false.
        val isNetworkErrorReportingDisabled = userProfile.appConfig?.isNetworkErrorReportingDisabled ?: false
        UrlDownloadQueueSettingsPrivateApi.setErrorReportingDisabledMethod(isNetworkErrorReportingDisabled)
    }

    private fun setUserTokenInAnalytics(userToken: String) {
        // The attribute holds the user token, not a device identifier
        LibraryAnalytics.addExternalAttributes(
            mapOf("RichieDeviceIdentifier" to userToken)
        )

        // The app info provider gets the token only if configureAppInfoProvider has already
        // published one.
        AppDebugInfoProviderHolder.appDebugInfoProvider?.userToken = userToken
    }

    fun startAppConfigSync(appdataNetworking: IAppdataNetworking) {
        // The receiver is registered before the sync is requested so that the sync end is not missed
        launchLogListener.onLogChanged("Synchronizing configuration")

        val broadcastIntentFilter = IntentFilter("fi.selbenix.maggio.library.intent.action.SYNC_END")
        // Any broadcast on this action marks the sync step as completed, but only an end with sync
        // type SYNC_TYPE_APP_CONFIG triggers initialization; other sync types are ignored here.
        val onAppConfigSyncCompleted = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val isSyncEnd = "fi.selbenix.maggio.library.intent.action.SYNC_END" == intent.action
                val isAppConfigSync =
                    intent.getIntExtra("fi.selbenix.maggio.library.intent.extra.SYNC_TYPE", 0) == SyncBroadcaster.SYNC_TYPE_APP_CONFIG
                // Missing extras read as 0, so the status code is 0 when the broadcast carries
                // none, and initialize then treats a config failure as APP_CONFIG rather than
                // APP_CONFIG_404.
                val syncStatusCode = intent.getIntExtra("fi.selbenix.maggio.library.intent.extra.STATUS_CODE", 0)
                launchLogListener.onStepCompleted(
                    LaunchCompletedSteps.SYNC_APP_CONFIG.value
                )
                if (isSyncEnd && isAppConfigSync) {
                    initialize(appdataNetworking, syncStatusCode)
                }
            }
        }

        val localBroadcastManager = LocalBroadcastManager.getInstance(application)
        localBroadcastManager.registerReceiver(onAppConfigSyncCompleted, broadcastIntentFilter)

        // Stored after registration; initialize needs both fields to proceed and clears them once
        // it succeeds.
        appConfigBroadcastReceiver = onAppConfigSyncCompleted
        appConfigSyncLocalBroadcastManager = localBroadcastManager

        Provider.appConfigUpdater.get(StartAppConfigSyncAction)
    }

    private fun updateUrlProvider() {
        // Without a server name in the config, the URL provider keeps its previous setting.
        val serverName = userProfile.appConfig?.serverName ?: return
        DistUrlProvider.configure(serverName)
    }
}
