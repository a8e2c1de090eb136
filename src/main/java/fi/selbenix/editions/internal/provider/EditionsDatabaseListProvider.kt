/*
 * Exposes an editions catalogue that is kept in a local database and refreshed from
 * per-organisation issue-list URLs. A single Mutex is created here and shared with
 * CatalogDatabase. update() holds it while CatalogDatabaseUpdater writes, and edition() and
 * products() hold it while reading on the fs context. After each update, collectors of updateFlow
 * are notified.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EditionsDatabaseListProvider(
    catalogsDBPath: String,
    editionsIssueListUrlTemplate: String,
    editionOrgs: List<String>,
    downloadQueue: IUrlDownloadQueue,
)
{
    private val mutex = Mutex()

    /**
     * With no replay, emit suspends until every current collector has received the value, and it
     * is dropped when nobody collects.
     */
    private val mutableUpdateFlow = MutableSharedFlow<Unit>()

    val updateFlow: SharedFlow<Unit> = mutableUpdateFlow.asSharedFlow()

    /**
     * The database is opened during construction, before the updater that writes into it is built.
     */
    private val catalogDatabase = CatalogDatabase(
        editionOrgs,
        catalogsDBPath,
        mutex
    ).apply { open() }

    /**
     * Each org is mapped to its own URL by replacing "{{org}}", so the template
     * "lists/{{org}}.json" with org "abc" gives "lists/abc.json".
     */
    private val catalogDatabaseUpdater = CatalogDatabaseUpdater(editionOrgs.associateWith { editionsIssueListUrlTemplate.replace("{{org}}", it) }, UrlAsyncFactory(downloadQueue), catalogDatabase)

    suspend fun update() {
        mutex.withLock { catalogDatabaseUpdater.update() }
        // Emitted after the lock is released, so a reader woken by the update can take the lock
        // at once.
        mutableUpdateFlow.emit(Unit)
    }

    suspend fun edition(uuid: UUID) = withContext(CoroutineContexts.fs) { mutex.withLock { catalogDatabase.edition(uuid) } }

    /**
     * This call runs on the caller's context and does not take the mutex itself.
     */
    fun editions(editionOrgs: List<String>?, from: Date?, to: Date?, limit: Int?) = catalogDatabase.editions(editionOrgs, from, to, limit)

    suspend fun products() = withContext(CoroutineContexts.fs) { mutex.withLock { catalogDatabase.products() } }
}
