/*
 * Keeps a snapshot of the editions found on disk, each paired with its database record as looked
 * up when the disk list last changed, and reconciles it each time the database list reports an
 * update. Both flows are collected on Scopes.main from construction, and until the disk flow
 * emits, the snapshot is empty, so an update does nothing. Reconciling deletes editions with no
 * stored record, and deletes and re-downloads those whose package or metadata version differs from
 * a fresh lookup.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Scopes
import fi.selbenix.editions.Edition
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import java.util.UUID
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * [OnDiskEditionsUpdater] detects any changes that happen to the editions that were downloaded to the device.
 * This mostly involves checking whether the package or metadata versions of the editions have changed.
 */
internal class OnDiskEditionsUpdater(
    private val editionsDatabaseListProvider: EditionsDatabaseListProvider,
    private val onDiskEditionsProvider: OnDiskEditionsProvider,
    private val downloadedEditionsManager: DownloadedEditionsManagerImpl,
    private val editionPresenter: EditionPresenterImpl,
) {
    /**
     * Keyed by on-disk edition id; a null value means the database had no record for that id when
     * the disk list was last read.
     */
    var onDiskEditions: Map<UUID, Edition?> = mapOf()

    init {
        editionsDatabaseListProvider.updateFlow
            .onEach {
                checkUpdates()
            }
            .launchIn(Scopes.main)
        onDiskEditionsProvider.onDiskEditionFlow
            .onEach {
                getOnDiskEditions(it)
            }
            .launchIn(Scopes.main)
    }

    private suspend fun checkUpdates() {
        val currentEditions = onDiskEditions.keys.associateWith {
            editionsDatabaseListProvider.edition(it)
        }
        // Editions on disk that were not found in the database
        val missingEditionsIds =
            onDiskEditions.filterValues { it == null }.mapNotNull { it.key }.toSet()

        val packageVersionChangedEditions =
            onDiskEditions
                .filter { (id, onDiskEdition) ->
                    onDiskEdition?.let {
                        // A null current lookup also counts as a change whenever the stored
                        // version is not null, while a null stored edition never counts.
                        onDiskEdition.packageVersion != currentEditions[id]?.packageVersion
                    } ?: false
                }
                .values
                .filterNotNull()

        val metadataVersionChangedEditions =
            onDiskEditions
                .filter { (id, onDiskEdition) ->
                    onDiskEdition?.let { onDiskEdition.metadataVersion != currentEditions[id]?.metadataVersion }
                        ?: false
                }
                .values
                .filterNotNull()

        missingEditionsIds.forEach {
            downloadedEditionsManager.deleteEdition(it)
        }
        packageVersionChangedEditions.forEach {
            downloadedEditionsManager.deleteEdition(it.id)
            // Passes the record stored in the snapshot, not the fresh lookup from currentEditions.
            editionPresenter.downloadEdition(it)
        }
        // Leaves out editions already re-downloaded for a package change, so one pass never
        // deletes and downloads the same edition twice.
        metadataVersionChangedEditions.filterNot { changed ->
            packageVersionChangedEditions.any { it.id == changed.id }
        }.forEach {
            downloadedEditionsManager.deleteEdition(it.id)
            editionPresenter.downloadEdition(it)
        }
    }

    private suspend fun getOnDiskEditions(onDiskTemp: List<OnDiskEditionsProvider.OnDiskData>) {
        // Replaces the whole snapshot rather than merging, so ids that left the disk list are no
        // longer checked.
        onDiskEditions = onDiskTemp.associate { it.editionId to editionsDatabaseListProvider.edition(it.editionId) }
    }
}
