/*
 * Sets up the editions subsystem for one app. Each constructor stores the app id, token provider,
 * analytics listener and context, then calls init(), which builds everything that works without
 * remote config: the on-disk editions provider, shared networking, preference stores and the
 * cover, presenter, disk-usage and downloaded-editions components. initialize() runs
 * performInit(), which first refreshes the app config and then, on the main scope, builds the
 * catalog-backed providers and configures the process-wide singletons for ads, distribution,
 * entitlements, Maggio and issue downloads. isInitCompleted is the gate that updateFeed waits on
 * and that stops a second initialize.
 */
package fi.selbenix.editions

import android.annotation.SuppressLint
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.UiThreadTokenProvider
import fi.selbenix.common.appconfig.Appconfig
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.RxJavaUtils
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.internal.AppConfigUpdater
import fi.selbenix.editions.internal.DownloadedEditionsManagerImpl
import fi.selbenix.editions.internal.DownloadedEditionsProviderImpl
import fi.selbenix.editions.internal.EditionCoverProviderImpl
import fi.selbenix.editions.internal.EditionPresenterImpl
import fi.selbenix.editions.internal.EditionProductsProviderImpl
import fi.selbenix.editions.internal.EditionProviderImpl
import fi.selbenix.editions.internal.EditionUpdater
import fi.selbenix.editions.internal.EditionsDiskUsageProviderImpl
import fi.selbenix.editions.internal.EventSink
import fi.selbenix.editions.internal.JwtTokenProvider
import fi.selbenix.editions.internal.OnDiskEditionsUpdater
import fi.selbenix.editions.internal.ads.AdManagerHolder
import fi.selbenix.editions.internal.ads.EpaperAdPlacementMode
import fi.selbenix.editions.internal.ads.EpaperAdPlacementModeKt
import fi.selbenix.editions.internal.entitlements.DistEntitlementsInitializer
import fi.selbenix.editions.internal.event.AnalyticsEventWriter
import fi.selbenix.editions.internal.io.DistUrlProvider
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.service.MaggioPrivateApi
import fi.selbenix.editions.internal.util.AdsPrivateApi
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.rxjava.subjects.SingleSubject
import java.util.concurrent.Executor
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * editionProvider, editionProductsProvider, editionUpdater and onDiskEditionsUpdater are assigned
 * only inside performInit, after an appconfig and a catalog provider exist, so reading them
 * earlier throws UninitializedPropertyAccessException.
 */
class Editions {
    internal lateinit var appconfigStore: AppconfigStore

    /**
     * Only the disk-usage provider receives this executor; the on-disk editions provider is handed
     * ExecutorPool.fsExecutor directly.
     */
    private val fsBackgroundExecutor: Executor = ExecutorPool.fsExecutor

    internal lateinit var context: Context

    internal val backgroundExecutor: Executor = ExecutorPool.cpuExecutor

    internal val mainThreadExecutor: UiThreadExecutor = UiThreadExecutor

    /**
     * Holds the in-flight init subject so overlapping performInit calls share one run; it is
     * cleared again once that subject terminates.
     */
    private var initSubject: SingleSubject<Boolean>? = null
    /**
     * Gets its single value only when performInit reaches its end, and being a SingleSubject it
     * replays that value to later subscribers such as updateFeed.
     */
    internal val isInitCompleted: SingleSubject<Unit> = SingleSubject.create()
    internal lateinit var editionUpdater: EditionUpdater
    private lateinit var appConfigUpdater: AppConfigUpdater

    internal lateinit var onDiskEditionsUpdater: OnDiskEditionsUpdater

    lateinit var editionCoverProvider: EditionCoverProvider
        private set

    internal lateinit var issuesEtagStore: IssuesEtagStore

    private lateinit var issuesHashStore: IssuesHashStore

    internal lateinit var tokenProvider: TokenProvider

    /**
     * Null when the AdManager constructor is used, which disables AdManager creation in
     * performInit and makes the connectivity check below always report online.
     */
    internal var application: Application? = null

    internal lateinit var preferences: SharedPreferences

    lateinit var editionPresenter: EditionPresenter
        private set

    lateinit var editionsDiskUsageProvider: EditionsDiskUsageProvider
        private set

    lateinit var downloadedEditionsManager: DownloadedEditionsManager
        private set

    internal lateinit var appdataNetworking: IAppdataNetworking

    internal lateinit var onDiskEditionsProvider: OnDiskEditionsProvider

    lateinit var downloadedEditionsProvider: DownloadedEditionsProvider
        private set

    lateinit var editionProductsProvider: EditionProductsProvider
        private set

    lateinit var editionProvider: EditionProvider
        private set

    private lateinit var appId: String

    private var analyticsListener: AnalyticsListener? = null

    internal var adManager: AdManager? = null

    private lateinit var configuration: EditionsConfiguration

    /**
     * Analytics events are written only when a listener was supplied; otherwise
     * AnalyticsEventWriter is left unconfigured.
     */
    private fun configureAnalytics() {
        if (this.analyticsListener != null) {
            AnalyticsEventWriter.configure(true, EventSink(this.analyticsListener!!), null)
        }
    }

    /**
     * Returns null if the config lacks the issue-list template or the orgs, or if the internal
     * catalog directory cannot be resolved. The JSON template is turned into the SQLite one by
     * replacing every ".json", e.g. "…/issues.json" becomes "…/issues.sqlite3".
     */
    private fun configureEditionsListProvider(
        appconfig: Appconfig,
        networking: IAppdataNetworking,
    ): EditionsDatabaseListProvider? {
        val issueListTemplate = appconfig.editionsIssueListUrlTemplate ?: return null
        val orgs = appconfig.editionsOrgs ?: return null
        val cachePath = DataStorage.catalogDatabaseDir(this.context, StorageOption.INTERNAL)?.absolutePath ?: return null

        return EditionsDatabaseListProvider(
            cachePath,
            issueListTemplate.replace(".json", ".sqlite3", false),
            orgs.toList(),
            networking,
        )
    }

    /**
     * Use this constructor when no AdManager exists yet; performInit then creates one from the
     * Application and the config's richieAppId.
     */
    constructor(
        appId: String,
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener?,
        application: Application,
        configuration: EditionsConfiguration = EditionsConfiguration(1.0f),
    ) {
        this.appId = appId
        // Every token request from the internal components goes through this UiThreadTokenProvider
        // wrapper rather than the caller's provider directly.
        this.tokenProvider = UiThreadTokenProvider(tokenProvider)
        this.analyticsListener = analyticsListener
        this.application = application
        this.context = application.applicationContext
        this.configuration = configuration
        // init() must come after all fields are assigned, because it reads context and adManager
        // to pick the networking instance.
        init()
    }

    /**
     * Use this constructor to share an existing AdManager; init() then takes its networking if no
     * shared instance is set yet.
     */
    constructor(
        appId: String,
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener?,
        context: Context,
        adManager: AdManager,
        configuration: EditionsConfiguration = EditionsConfiguration(1.0f),
    ) {
        this.appId = appId
        this.tokenProvider = UiThreadTokenProvider(tokenProvider)
        this.analyticsListener = analyticsListener
        this.application = null
        this.context = context
        this.adManager = adManager
        this.configuration = configuration
        init()
    }



    private fun init() {
        // Installed before any Rx work starts so later undeliverable errors go to this handler.
        RxJavaUtils.setUndeliverableExceptionHandler()

        // Internal components
        val storageLocationProvider = { StorageOption.INTERNAL }
        // The storage lambda always answers INTERNAL, so on-disk editions and disk-usage figures
        // both use internal storage.
        this.onDiskEditionsProvider = OnDiskEditionsProvider(
            this.context,
            this.mainThreadExecutor,
            ExecutorPool.fsExecutor,
            storageLocationProvider,
        )
        this.configureAnalytics()

        // Static components
        val appdataNetworking_: IAppdataNetworking

        // The networking instance is static and shared by every Editions object in the process:
        // the first instance decides whether it comes from its AdManager or is newly created, and
        // later instances reuse it as is.
        if (!EditionsStaticProvider.appdataNetworking.isSet()) {
            // Reuse the AdManager's networking when available, otherwise create a new one
            appdataNetworking_ = this.adManager?.let { AdsPrivateApi.appdataNetworking(it) }
                ?: AppdataNetworkingPrivateApi.createAppdataNetworking(this.context)
            // The limit of 20 concurrent downloads is applied only when the instance is created
            // here, not to a reused one.
            appdataNetworking_.setMaxConcurrentDownloads(20)
            EditionsStaticProvider.appdataNetworking.set(appdataNetworking_)
        } else {
            appdataNetworking_ = EditionsStaticProvider.appdataNetworking.get()!!
        }
        this.appdataNetworking = appdataNetworking_

        // Initialise components
        this.preferences = AndroidVersionUtils.legacyPreferences(this.context)
        this.issuesEtagStore = IssuesEtagStore(this.preferences)
        this.issuesHashStore = IssuesHashStore(this.preferences)
        // App config lives in its own preferences file, separate from the legacy preferences used
        // for the etag and hash stores, and the same file is also given to AppConfigUpdater.
        val appconfigSp = this.context.getSharedPreferences("richie-editions-appconfig", Context.MODE_PRIVATE)
        this.appconfigStore = AppconfigStore(appconfigSp)
        val networkStateProvider = NetworkStateProvider(this.context)

        // The shared networking object fills two separate constructor parameters of the updater.
        this.appConfigUpdater = AppConfigUpdater(
            this.context,
            this.appId,
            this.appdataNetworking,
            this.appdataNetworking,
            this.appconfigStore,
            appconfigSp,
            networkStateProvider,
        )
        this.downloadedEditionsProvider = DownloadedEditionsProviderImpl(this.onDiskEditionsProvider)
        this.editionCoverProvider = EditionCoverProviderImpl(
            this.appdataNetworking,
            this.context,
            {
                // With no Application, or no ConnectivityManager, the check falls back to true, so
                // covers behave as if online.
                val connManager = this.application?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                connManager?.let {
                    AndroidVersionUtils.isInternetConnectionAvailable(it)
                } ?: true
            },
            {
                // Tells the cover provider whether an edition id is already downloaded; it
                // rebuilds the full id list on every call.
                this.downloadedEditionsProvider.downloadedEditions().map{
                    it.id
                }.contains(it)
            }
        )

        this.editionPresenter = EditionPresenterImpl(this.context, this.onDiskEditionsProvider, this.downloadedEditionsProvider)
        this.downloadedEditionsManager = DownloadedEditionsManagerImpl(this.context, this.downloadedEditionsProvider, this.mainThreadExecutor)
        this.editionsDiskUsageProvider = EditionsDiskUsageProviderImpl(this.context, storageLocationProvider, this.mainThreadExecutor, this.fsBackgroundExecutor)
    }

    /**
     * Deletes every file ending in "issues.json" next to the JSON catalog file, on the fs
     * dispatcher. Any exception is swallowed, and the result is null when the file or its
     * directory cannot be resolved; performInit ignores it.
     */
    private suspend fun deleteJsonCatalogs(): Unit? {
        return withContext(CoroutineContexts.fs) {
            try {
                DataStorage.issuesJsonFile(this@Editions.context, StorageOption.INTERNAL)?.parentFile?.listFiles()?.forEach {
                    if (it.name.endsWith("issues.json")) {
                        it.delete()
                    }
                }
            } catch (e: Exception) {
                // Cleanup is best effort
            }
        }
    }

    /**
     * Maggio is configured with the holder's AdManager, so AdManagerHolder.configure must run
     * first; the display lookup is force-unwrapped and throws if no display is returned.
     */
    private fun configureMaggio(mode: EpaperAdPlacementMode, enableCrosswords: Boolean) {
        // Configure Maggio
        Maggio.configureInstance(
            AdManagerHolder.adManager(),
            AndroidVersionUtils.display(this.context)!!,
            this.context,
        )
        val maggio = Maggio.getInstance()
        // Only the DYNAMIC placement mode turns the preplaced-ads flag on; every other mode passes
        // false.
        MaggioPrivateApi.injectPreplacedAdsMode(maggio, mode == EpaperAdPlacementMode.DYNAMIC)
        MaggioPrivateApi.injectEnableCrosswords(maggio, enableCrosswords)
    }

    @SuppressLint("CheckResult")
    private fun performInit(): SingleSubject<Boolean> {
        // A second call while a run is pending gets the same subject instead of starting another
        // config update.
        val existing = this.initSubject
        if (existing != null) return existing

        val result = SingleSubject.create<Boolean>()
        // The callback does not check whether the update succeeded; it reads whatever config the
        // store holds, which may be one saved by an earlier run.
        this.appConfigUpdater.updateAppConfig{
            Scopes.main.launch{
                val appconfig = this@Editions.appconfigStore.appconfig
                // With no stored config, init fails with false and none of the catalog components
                // are built.
                if (appconfig == null) {
                    result.onSuccess(false)
                    return@launch
                }

                // JSON catalogs are removed before the on-disk state is refreshed, since the
                // catalog is now read from the SQLite database.
                this@Editions.deleteJsonCatalogs()

                this@Editions.onDiskEditionsProvider.refresh()

                val editionsListProvider_ = this@Editions.configureEditionsListProvider(
                    appconfig = appconfig,
                    networking = this@Editions.appdataNetworking,
                )

                val editionsListProvider: EditionsDatabaseListProvider
                if (editionsListProvider_ == null) {
                    Log.error("Failed to create editions catalog provider.")
                    result.onSuccess(false)
                    return@launch
                } else {
                    editionsListProvider = editionsListProvider_
                }

                // These four components all share one catalog provider instance, so they read the
                // same catalog data.
                this@Editions.editionUpdater = EditionUpdater(
                    editionsDatabaseListProvider = editionsListProvider,
                    onDiskEditionsProvider = onDiskEditionsProvider,
                )

                this@Editions.editionProvider = EditionProviderImpl(
                    editionsDatabaseListProvider = editionsListProvider,
                )

                this@Editions.editionProductsProvider = EditionProductsProviderImpl(
                    editionsDatabaseListProvider = editionsListProvider,
                )

                // The casts require the Impl classes created in init(), and they throw if those
                // fields were ever given other implementations.
                this@Editions.onDiskEditionsUpdater = OnDiskEditionsUpdater(
                    editionsDatabaseListProvider = editionsListProvider,
                    onDiskEditionsProvider = onDiskEditionsProvider,
                    downloadedEditionsManager = downloadedEditionsManager as DownloadedEditionsManagerImpl,
                    editionPresenter = editionPresenter as EditionPresenterImpl,
                )

                // An injected AdManager is used as is; otherwise one is created only when an
                // Application is available.
                if (this@Editions.adManager != null) {
                    // Already injected
                } else {
                    // An AdManager can only be created when constructed with an Application
                    if (this@Editions.application != null) {

                        val richieAppId = appconfig.richieAppId
                        // Without richieAppId no AdManager can be built here, so init fails with
                        // false.
                        if (richieAppId == null) {
                            Log.error("richieAppId not found in appconfig, if you have an AdManager instance pass it to the Editions constructor.")
                            result.onSuccess(false)
                            return@launch
                        }

                        // The factory result may be null, which the check below turns into a
                        // failed init.
                        this@Editions.adManager = AdsPrivateApi.createAdManager(this@Editions.application!!, richieAppId, StorageOption.INTERNAL, this@Editions.appdataNetworking, true).also {
                            it?.setUsesSlotAds()
                        }
                    }
                }

                // This catches both the null factory result and the AdManager constructor path
                // with nothing injected.
                if (this@Editions.adManager == null) {
                    Log.error("Unable to create AdManager.")
                    result.onSuccess(false)
                    return@launch
                } else {
                    AdManagerHolder.configure(this@Editions.adManager!!)
                }

                // These lambdas capture this run's appconfig, so they keep returning its values
                // even after the store later holds a newer config.
                DistributionServiceProvider.configure(
                    issuesEtagStore = this@Editions.issuesEtagStore,
                    authProvider = { null },
                    serverNameProvider = { appconfig.serverName },
                    downloadQueue = this@Editions.appdataNetworking,
                    serviceEndpoint = "",
                    editionsIssueListUrlProvider = { appconfig.editionsIssueListUrl?.toString() },
                )

                // DistUrlProvider is configured only when the config has a server name; otherwise
                // it is left as it was.
                appconfig.serverName?.let {
                    DistUrlProvider.configure(baseUrl = it)
                }

                val tokenProvider = JwtTokenProvider(this@Editions.tokenProvider)

                // The final flag mirrors whether a server name exists, the same condition that
                // decides the DistUrlProvider setup above.
                DistEntitlementsInitializer.configure(
                    null,
                    null,
                    { null },
                    { null },
                    null,
                    null,
                    null,
                    null,
                    null,
                    this@Editions.appdataNetworking,
                    tokenProvider,
                    this@Editions.preferences,
                    this@Editions.context,
                    this@Editions.mainThreadExecutor,
                    this@Editions.backgroundExecutor,
                    appconfig.editionsIssueMetadataUrl,
                    appconfig.serverName != null,
                )

                val epaperAdPlacementMode = EpaperAdPlacementModeKt.getEpaperAdPlacementMode(appconfig.epaperAdPlacementMode)
                this@Editions.configureMaggio(epaperAdPlacementMode, appconfig.enableCrosswords ?: false)

                // Configure IssueDownloader
                IssueDownloader.INSTANCE.configure(
                    this@Editions.context,
                    StorageOption.INTERNAL,
                    object : IssueDownloader.ConfigProvider {
                        override fun isDebug(): Boolean = false

                        override fun dataEncryptionKey(): String? {
                            return appconfig.key
                        }

                        override fun dataEncryptionIv(): String? {
                            return appconfig.iv
                        }

                        override fun issueMaxZoomFactor(): Float {
                            return this@Editions.configuration.maxZoomFactor
                        }
                    },
                    object : IssueDownloader.EventListener {
                        override fun onDownloadBegan(issueValues: ContentValues) {
                            // no-op
                        }

                        override fun onDownloadedIssueIsReadyToRead(issueValues: ContentValues) {
                            // no-op
                        }

                        override fun onDownloadCompleted(
                            issueValues: ContentValues,
                            result: Long,
                        ) {
                            // no-op
                        }

                        override fun onProcessingCompleted(issueValues: ContentValues) {
                            // no-op
                        }

                        override fun onDownloadCancelled(issueValues: ContentValues) {
                            // no-op
                        }

                        override fun onDownloadFailed(issueValues: ContentValues) {
                            // no-op
                        }

                        override fun onDownloadResumed(issueValues: ContentValues) {
                            // no-op
                        }

                        override fun onProcessingResumed(issueValues: ContentValues) {
                            // no-op
                        }

                        override fun onProcessingStopped(issueValues: ContentValues) {
                            // no-op
                        }
                    },
                    IssueDownloader.ErrorHandler {
                        _, _ ->
                        // no-op
                    },
                    IssueDownloader.MaggioConfigurator {
                        // no-op
                    },
                    this@Editions.onDiskEditionsProvider,
                )

                // The completion gate is set before the result, so updateFeed callers waiting on
                // it run before the initialize completion.
                this@Editions.isInitCompleted.onSuccess(Unit)
                result.onSuccess(true)
            }
        }

        // The subscription with doFinally clears initSubject once the result is emitted, whether
        // true or false, so a failed init can be retried by calling initialize again.
        result.apply {
            this@Editions.initSubject = this
            doFinally {
                this@Editions.initSubject = null
            }.subscribe()
        }


        return result
    }

    /**
     * Returns early without calling completion once init has succeeded, so a caller must not rely
     * on the callback running a second time.
     */
    fun initialize(
        completion: (Boolean) -> Unit,
    ) {
        if(this@Editions.isInitCompleted.hasValue()) {
            Log.warn { "Editions has already been initialized." }
            return
        }

        // The completion receives true only after the whole setup above has finished; any early
        // exit delivers false.
        performInit().subscribeBy{cont ->
            completion(cont)
        }
    }

    /**
     * Replaces the configuration that IssueDownloader reads its max zoom factor from on each call.
     */
    fun setConfiguration(configuration: EditionsConfiguration) {
        this.configuration = configuration
    }

    /**
     * Waits for a successful init before updating. If init never succeeds, completion is never
     * called, and when it does run it always passes true.
     */
    fun updateFeed(
        completion: (Boolean) -> Unit,
    ) {
        isInitCompleted.subscribeBy {
            editionUpdater.updateEditions {
                completion(true)
            }
        }
    }
}
