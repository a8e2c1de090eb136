package fi.selbenix.editions.internal.service

import android.annotation.SuppressLint
import android.content.Context
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import java.util.concurrent.Executor

/**
 * Holds a Context statically, which is why the lint warning is suppressed; librarySync() returns
 * null until configure has run.
 */
@SuppressLint("StaticFieldLeak")
object LibrarySyncHolder {
    private var librarySync: LibrarySync? = null

    fun configure(
        context: Context,
        issueCatalog: IssueCatalog,
        syncBroadcaster: SyncBroadcaster,
        isMaggioEnabledProvider: () -> Boolean,
        canSyncIssuesProvider: () -> Boolean,
        issuesEtagStore: IssuesEtagStore,
        storageLocationProvider: () -> StorageOption,
        onIssueResult: (LibraryIssue?, LibraryIssue) -> LibraryIssue,
        onAppConfigResult: ((Any?, Any?) -> Any)? = null,
        backgroundExecutor: Executor,
        editionsListProviderFactory: () -> EditionsListProvider?
    ) {
        // Each call replaces any earlier instance, so callers holding the old LibrarySync keep
        // using it while new callers get this one.
        librarySync = LibrarySync(
            context = context,
            endPoint = DistributionServiceProvider,
            backgroundExecutor = backgroundExecutor,
            issueCatalog = issueCatalog,
            syncBroadcaster = syncBroadcaster,
            isMaggioEnabledProvider = isMaggioEnabledProvider,
            canSyncIssuesProvider = canSyncIssuesProvider,
            issuesEtagStore = issuesEtagStore,
            storageLocationProvider = storageLocationProvider,
            handleResult = onIssueResult,
            handleAppConfigResult = onAppConfigResult,
            editionsListProviderFactory = editionsListProviderFactory
        )
    }

    /**
     * Null before the first configure call; callers must handle that.
     */
    fun librarySync(): LibrarySync? = librarySync
}
