/*
 * Refreshes the catalog's organization databases by closing the catalog and running one updater
 * per configured organization URL concurrently on the file-system write context. The catalog is
 * reopened once all updaters finish or one of them fails.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

class CatalogDatabaseUpdater(
    private val organizationURLs: Map<String, String>,
    private val requestFactory: UrlAsyncFactory,
    private val catalogDatabase: CatalogDatabase,
) {
    suspend fun update(): Unit = withContext(CatalogDatabaseUpdaterKt.fsWriteContext) {
        // The catalog stays closed for the whole update, and the open() in the finally block is
        // the only place it is reopened.
        catalogDatabase.close()

        val updaters = buildList {
            for ((key, url) in organizationURLs) {
                val organizationDatabase = catalogDatabase.getOrganizationDB(key)

                // Keys with no organization database are skipped without any log, so their URLs
                // are never fetched.
                if (organizationDatabase != null) {
                    add(OrganizationDBUpdater(url, requestFactory, organizationDatabase))
                }
            }
        }

        val jobs = buildList {
            for (updater in updaters) {
                Log.info("updating ${updater.url}....")
                // Each update starts concurrently; awaitAll rethrows the first failure, and
                // open() below still runs in that case.
                add(async { updater.update() })
            }
        }

        try {
            jobs.awaitAll()
        } finally {
            catalogDatabase.open()
        }
    }
}
