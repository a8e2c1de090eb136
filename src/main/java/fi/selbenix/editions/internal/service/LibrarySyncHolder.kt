/*
 * Keeps one process-wide LibrarySync, built from the caller's collaborators, so other code can
 * fetch it later. librarySync() returns null until configure has run. Every later configure call
 * replaces the held instance with a new one.
 */
package fi.selbenix.editions.internal.service

import android.annotation.SuppressLint
import android.content.Context
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.provider.EditionsListProvider
import java.util.concurrent.Executor

/**
 * The held LibrarySync receives a Context, which the static-field lint rule flags, and this
 * annotation silences that warning for the object.
 */
@SuppressLint("StaticFieldLeak")
internal object LibrarySyncHolder {
    private var librarySync: LibrarySync? = null

    fun configure(
        context: Context,
        issueCatalog: IssueCatalog,
        syncBroadcaster: SyncBroadcaster,
        isMaggioEnabledProvider: () -> Boolean,
        canSyncIssuesProvider: () -> Boolean,
        issuesEtagStore: IssuesEtagStore,
        storageLocationProvider: () -> StorageOption,
        errorReporter: ((String?, Exception?) -> Unit)?,
        onIssuesUpdatedCallback: ((String?, Boolean) -> Unit)? = null,
        backgroundExecutor: Executor,
        editionsListProviderFactory: () -> EditionsListProvider?
    ) {
        // The distribution service provider is fixed here rather than taken as a parameter, so
        // callers cannot swap it through configure.
        librarySync = LibrarySync(
            context = context,
            distributionServiceProvider = DistributionServiceProvider,
            backgroundExecutor = backgroundExecutor,
            issueCatalog = issueCatalog,
            syncBroadcaster = syncBroadcaster,
            isMaggioEnabledProvider = isMaggioEnabledProvider,
            canSyncIssuesProvider = canSyncIssuesProvider,
            issuesEtagStore = issuesEtagStore,
            storageLocationProvider = storageLocationProvider,
            errorReporter = errorReporter,
            editionsListProviderFactory = editionsListProviderFactory,
            onIssuesUpdatedCallback = onIssuesUpdatedCallback
        )
    }

    fun librarySync(): LibrarySync? = librarySync
}
