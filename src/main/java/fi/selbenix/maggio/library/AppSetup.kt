/*
 * Builds the app's shared services once per process: the constructor creates the user profile,
 * wires push notifications, an app-config updater and crash reporting, loads native libraries, and
 * sets the log level and locale. The legacy issue catalog and library sync are set up only when an
 * app config exists with the Editions SDK disabled. That setup can be reached at startup or from
 * the updater's callback after each config update, and the maggioInitialized flag keeps it to a
 * single run. Storage location is handed out as a lambda, so components read the profile's current
 * location on every use.
 */
package fi.selbenix.maggio.library

import android.app.Application
import android.text.TextUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.Assertions
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.rx.RxJavaUtils
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.EditionsStaticProvider
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder
import fi.selbenix.editions.internal.io.AllIssuesLoader
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.provider.EditionsListProvider
import fi.selbenix.editions.internal.service.LibrarySyncHolder
import fi.selbenix.editions.internal.service.SyncBroadcaster
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.io.AppConfigUpdate
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.notifications.NotificationsManagerHolder
import fi.selbenix.maggio.library.notifications.PushNotificationConfigProvider
import fi.selbenix.maggio.library.service.AppConfigUpdater
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.reader.rendering.IssueRenderingLifecycle
import java.util.Locale

class AppSetup(private val application: Application) {
    val userProfile: UserProfile
    val notificationsManager: NotificationsManager
    /**
     * Guards configureLegacyMaggio so the catalog and sync holders are configured at most once,
     * even though both the constructor and every config update may call it.
     */
    private var maggioInitialized = false

    init {
        // Construction fails outright without a profile, because every later step reads from it.
        userProfile =
            UserProfile.newInstance(application) ?: throw IllegalStateException("could not create user profile")

        // initialize rxjava
        RxJavaUtils.setUndeliverableExceptionHandler()

        DebugMode.setDebugModeIfNeeded(application, AndroidVersionUtils.legacyPreferences(application))

        PushNotificationConfigProviderHolder.INSTANCE.setPushNotificationConfigProvider(PushNotificationConfigProvider(userProfile))
        NotificationsManagerHolder.configure(application, application, userProfile)
        notificationsManager = NotificationsManagerHolder.notificationsManager
        // A lambda rather than a value, so loaders created here see a later change of the
        // profile's storage location.
        val storageLocationProvider = {
            userProfile.storageLocation()
        }

        val localMessageBroadcaster = SyncBroadcaster(LocalBroadcastManager.getInstance(application))
        val appConfigUpdater =
            AppConfigUpdater(application,
                application.packageName,
                DistributionServiceProvider,
                userProfile,
                {
                    // After each config update, the networking instance is obtained through a
                    // callback. The legacy setup is attempted (at most once overall), and then an
                    // issue sync starts if a sync has been configured by then.
                    EditionsStaticProvider.getAppdataNetworking().get {
                        configureLegacyMaggio(storageLocationProvider, localMessageBroadcaster, it)
                        LibrarySyncHolder.librarySync()?.syncIssues()
                    }
                },
                localMessageBroadcaster,
                AppConfigUpdate.INSTANCE)

        Provider.appConfigUpdater.set(appConfigUpdater)

        // At startup this also runs when there is no config yet. configureLegacyMaggio then
        // returns early, leaving the updater callback above to finish the setup once a config
        // arrives.
        if (userProfile.appConfig?.isEditionsSdkEnabled != true) {
            EditionsStaticProvider.getAppdataNetworking().get {
                configureLegacyMaggio(storageLocationProvider, localMessageBroadcaster, it)
            }
        }

        setUpCrashReporting(storageLocationProvider)

        //load native libs
        IssueRenderingLifecycle.loadNativeLibraries()

        // Configure log level
        val logLevel = application.resources.getInteger(R.integer.m_richie_log_level)
        Log.level = logLevel

        LibraryDeployment.setAssertDebugMode()

        LocaleContextHolder.configure(application, preferredLocale)
    }

    private fun configureLegacyMaggio(storageLocationProvider: () -> StorageOption, localMessageBroadcaster: SyncBroadcaster, it: IAppdataNetworking) {
        // Nothing to do without an app config or when the Editions SDK is in use
        if (userProfile.appConfig?.isEditionsSdkEnabled != false) {
            return
        }
        if (maggioInitialized) {
            return
        }
        // The flag is set before any work, so a failure further down is not retried on the next
        // call.
        maggioInitialized = true
        // The VersionChecks step runs only when the issues JSON file location resolves to
        // non-null.
        DataStorage.issuesJsonFile(application, userProfile.storageLocation())
            ?.also {
                VersionChecks.create(application, userProfile.issuesEtagStore, it)
                    .performClearEtagAndIssuesJsonFor201911039()
            }

        // The loader's callback clears the stored etag, so a later fetch is not made with the old
        // etag.
        val catalog = IssueCatalogHolder.configure(
            AllIssuesLoader(application,
                UiThreadExecutor,
                ExecutorPool.getFsExecutor(),
                storageLocationProvider,
                { userProfile.issuesEtagStore.etag = null }),
            OnDiskEditionsProvider(application,
                UiThreadExecutor,
                ExecutorPool.getFsExecutor(),
                storageLocationProvider)
        )

        // Reports only when updated is true, writing one event per product tag. The byte size is 0
        // when the file is missing, and a tag with no latest issue records the string "null" as
        // its guid.
        val latestIssuesAnalyticsReporter = { etag: String?, updated: Boolean ->
            if (updated) {
                val byteSize = DataStorage.issuesJsonFile(application, userProfile.storageLocation())
                    ?.length() ?: 0L
                catalog.allProductTags().forEach { tag ->
                    catalog.latestIssueForProductTag(tag).also { guid ->
                        LibraryAnalytics.write(
                            Event.create("Did update latest available issue")
                                .withAttribute("IssueGuid", guid?.uuid.toString())
                                .withAttribute("ProductTag", tag)
                                .withAttribute("IssuesJsonEtag", etag)
                                .withAttribute("IssuesJsonByteSize", byteSize)
                        )
                    }
                }
            }
        }

        // The maggio-enabled and has-config checks are passed as lambdas, so the sync sees later
        // config changes instead of the values at this moment.
        LibrarySyncHolder.configure(
            application,
            catalog,
            localMessageBroadcaster,
            { userProfile.appConfig?.isMaggioEnabled ?: false },
            { userProfile.hasAppConfig() },
            userProfile.issuesEtagStore,
            storageLocationProvider,
            { message, exception -> Librarian.reportError(message, exception) },
            latestIssuesAnalyticsReporter,
            ExecutorPool.getFsExecutor(),
            {
                editionsListProvider(it)
            }
        )
    }

    private fun editionsListProvider(it: IAppdataNetworking): EditionsListProvider? {
        // Returns null when there is no config, or the config lacks the template or the orgs list;
        // the sync then gets no list provider.
        val template = userProfile.appConfig?.editionsIssueListUrlTemplate ?: return null
        val orgs = userProfile.appConfig?.editionsOrgs ?: return null
        val storageLocationProvider = { userProfile.storageLocation() }

        return EditionsListProvider(
            application,
            template,
            orgs.toList(),
            it,
            userProfile.issuesEtagStore,
            userProfile.issuesHashStore,
            ExecutorPool.getFsExecutor(),
            storageLocationProvider
        )
    }

    /**
     * Reading this property has a side effect: a valid value also becomes the JVM default locale.
     * For example, "fi" with accepted locales ["fi", "sv"] yields Locale("fi") and sets it as
     * default, while "de" logs a warning and yields null.
     */
    private val preferredLocale: Locale?
        get() {
            val lang = application.getString(R.string.m_config_preferred_locale)
            if (TextUtils.isEmpty(lang)) {
                Log.debug("No preferred locale found, skipping override.")
                return null
            }

            val acceptedLocales = application.resources.getStringArray(R.array.m_config_accepted_locales)
            if (!acceptedLocales.contains(lang)) {
                Log.warn("Locale '$lang' not found in accepted locales, skipping override.")
                return null
            }

            Log.debug("Setting locale: $lang")
            val locale = Locale(lang)
            Locale.setDefault(locale)
            return locale
        }

    private fun setUpCrashReporting(storageLocationProvider: () -> StorageOption) {
        // The storage location is evaluated once here, so the crash report system keeps the
        // location from construction time.
        Librarian.setUpCrashReportSystem(application, storageLocationProvider())
        Assertions.setAssertionCallback { Librarian.reportError("Assertion failure", null) }

        setRemoteReportingConfig(this)
        // Re-applies the remote reporting list on every config change, on top of the initial call
        // above.
        userProfile.addAppConfigListener { setRemoteReportingConfig(this) }
    }
}

private fun setRemoteReportingConfig(appSetup: AppSetup) {
    // A missing config or a missing list passes an empty list.
    val services = appSetup.userProfile.appConfig?.remoteReporting ?: emptyList()
    Librarian.setRemoteReportingConfig(services)
}
