/*
 * Scans the issues cache folder for per-issue subfolders and turns each one whose name parses as a
 * UUID into an OnDiskData record, keyed by that UUID in a mutable map. A record's ready flag comes
 * from a marker file inside the folder, and its download date from the folder's modification time.
 * A full rescan replaces the map; updateOnDiskStateForIssue edits a single entry and also emits on
 * partialUpdateObservable. Both paths finish by publishing a snapshot list of the map's values to
 * onDiskEditionFlow.
 */
package fi.selbenix.editions.internal.io

import android.content.Context
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.StorageOption
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject
import java.io.File
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

public class OnDiskEditionsProvider(
    private val context: Context,
    private val mainExecutor: Executor,
    private val backgroundExecutor: Executor,
    private val storageLocationProvider: () -> StorageOption
) {
    /**
     * Starts empty and stays so until the first refresh or single-issue update publishes.
     */
    private val onDiskEditionsMutableStateFlow = MutableStateFlow(emptyList<OnDiskData>())
    public val onDiskEditionFlow: StateFlow<List<OnDiskData>> = onDiskEditionsMutableStateFlow.asStateFlow()
    /**
     * A refresh replaces the whole map, dropping entries whose folders are gone; single-issue
     * updates change it in place.
     */
    public var onDiskEditions: MutableMap<UUID, OnDiskData> = mutableMapOf()

    // Emits whenever the on-disk state of a single issue is updated
    private val partialUpdateSubject = PublishSubject.create<Unit>()
    public val partialUpdateObservable: Observable<Unit>
        get() = partialUpdateSubject


    /**
     * The fields are var because updateOnDiskStateForIssue mutates the stored instance rather than
     * replacing it.
     */
    public data class OnDiskData(
        val editionId: UUID,
        var isReadyToBePreparedForPresentation: Boolean,
        var downloadDate: Date?
    )

    //region Load issues from disk

    /**
     * This won't validate anything about the files themselves, just the folder layout
     */
    private fun onDiskIssueGuids(parentDirectory: File?): List<String> {
        /**
         * A missing folder yields no ids, so a refresh then empties the map.
         */
        if (parentDirectory == null || !parentDirectory.exists()) {
            return emptyList()
        }

        /**
         * listFiles returns null when the path is not a directory or cannot be read.
         */
        val files = parentDirectory.listFiles() ?: return emptyList()
        return files
            .filter { it.isDirectory }
            .map { it.name }
    }

    private fun readyToBePreparedForPresentationGuids(issuesCache: File?): List<String> {
        if (issuesCache == null || !issuesCache.exists()) {
            return emptyList()
        }

        val files = issuesCache.listFiles() ?: return emptyList()
        return files
            .filter {
                // Only the marker file's existence is checked; its contents are never read.
                val f = File(it, "readyToBePreparedForPresentation")
                it.isDirectory && f.exists()
            }
            .map { it.name }
    }

    private fun refreshIssues() {
        // The storage location is asked for on every scan, so a changed option takes effect on the
        // next refresh.
        val issuesCache = DataStorage.issuesCacheDir(context, storageLocationProvider())

        // Keeps the original folder name beside the parsed UUID, because later steps build paths
        // and check readiness by name. Names that fail to parse are reported and skipped.
        val onDiskGuids = onDiskIssueGuids(issuesCache)
            .mapNotNull {
                try {
                    UUID.fromString(it) to it
                }
                catch (e: Exception) {
                    val context = mapOf(
                        "Issues dir" to (issuesCache?.absolutePath ?: "null"),
                        "Issue id" to it
                    )
                    RichieErrorReporting.INSTANCE.sendErrorReport("Invalid UUID in issues directory", "Context", context)
                    null
                }
            }
        val readyGuids = readyToBePreparedForPresentationGuids(issuesCache)
        onDiskEditions = onDiskGuids.map { (issueId, fileName) ->
            val isReady = fileName in readyGuids
            // lastModified returns 0 when the time cannot be read, which gives a date at the
            // epoch.
            val downloadDateTs = File(issuesCache, fileName).lastModified()
            val downloadDate = Date(downloadDateTs)
            issueId to OnDiskData(issueId, isReady, downloadDate)
        }.toMap().toMutableMap()
        publishOnDiskEditions()
    }

    public suspend fun refresh(): Unit = withContext(CoroutineContexts.fs) {
        refreshIssues()
    }

    public fun refresh(completion: () -> Unit) {
        // The scan and publish run on the background executor; completion is posted to the main
        // executor only after both finish.
        backgroundExecutor.execute {
            refreshIssues()
            mainExecutor.execute {
                completion()
            }
        }
    }

    //endregion

    //region Process events

    public fun updateOnDiskStateForIssue(
        issueId: UUID,
        isOnDisk: Boolean,
        isReadyToBePreparedForPresentation: Boolean,
        downloadDate: Date?
    ) {
        // Removing an id that is not in the map still emits and republishes.
        if (!isOnDisk) {
            onDiskEditions.remove(issueId)
            partialUpdateSubject.onNext(Unit)
            publishOnDiskEditions()
            return
        }

        // Example: a record holding date D updated with date E keeps D, while an update with null
        // clears it.
        var onDiskData = onDiskEditions[issueId]
        if (onDiskData == null) {
            onDiskData = OnDiskData(
                editionId = issueId,
                isReadyToBePreparedForPresentation = isReadyToBePreparedForPresentation,
                downloadDate = downloadDate
            )
            onDiskEditions[issueId] = onDiskData
        }
        if ((onDiskData.downloadDate == null && downloadDate != null) || downloadDate == null) {
            // A known date is only replaced by a missing one; otherwise a date is set only when none is known yet
            onDiskData.downloadDate = downloadDate
        }

        onDiskData.isReadyToBePreparedForPresentation = isReadyToBePreparedForPresentation
        // The partial-update event fires before the StateFlow receives the new snapshot.
        partialUpdateSubject.onNext(Unit)
        publishOnDiskEditions()
    }

    //endregion

    private fun publishOnDiskEditions() {
        // Copies the values into a new list, so later map changes don't alter it, but the records
        // inside are shared with the map.
        val editions = onDiskEditions.values.toList()
        onDiskEditionsMutableStateFlow.value = editions
    }

}
