package fi.selbenix.editions.internal.provider

import android.database.Cursor

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.editions.Edition
import fi.selbenix.editions.InvalidPaginatorException
import fi.selbenix.editions.Page
import fi.selbenix.editions.Paginator
import android.database.sqlite.SQLiteDatabase

import java.text.SimpleDateFormat

import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * [Paginator] implementation for local Issue querying.
 *
 * @property pageSize The number of Issues per page to query.
 * When pageSize is 0, it will fetch all the issues from the database.
 *
 * @property query The SQL Query to execute.
 *
 * @property db The [SQLiteDatabase] where the queries are to be executed.
 */
class PaginatorImpl(
    val pageSize: Int = 0,
    val query: String,
    val db: SQLiteDatabase,
    val mutex: Mutex,
    val dateFormat: SimpleDateFormat
) : Paginator {

    private var isValid: Boolean = true
    private var cursor: Cursor? = null
    private var queryFailure: Boolean = false

    private suspend fun nextEditions(): Result<Page> {
        return withContext(CoroutineContexts.fs) {
            // A failed query is reported as an empty final page, not as an error, so callers stop
            // paging.
            if (queryFailure) {
                return@withContext Result.success(Page(false, emptyList()))
            }
            // A null cursor here means the query never ran or the paginator was reset, and that is
            // reported as an invalid paginator rather than an empty page.
            val nonNullCursor = cursor ?: return@withContext Result.failure(InvalidPaginatorException())
            try {
                val editionList: MutableList<Edition> = mutableListOf()
                val columnIndexes = ColumnIndexes(nonNullCursor)
                if (!columnIndexes.isValid) {
                    // Return back failure, that query result did not match our requirements
                    return@withContext Result.failure(InvalidPaginatorException())
                }

                var pageNumber = 0
                // Page size 0 means no limit, so one call drains the cursor. Otherwise at most
                // pageSize editions are returned; with pageSize 10, ten calls are needed to read a
                // hundred rows.
                while ((pageNumber < pageSize || pageSize == 0) && nonNullCursor.moveToNext()) {
                    try {
                        /**
                         * Whenever a new iteration takes place we know that there is an Issue instance ready to
                         * be read from the ResultSet.
                         */
                        val issue: Edition = PaginatorImplKt.readEdition(nonNullCursor, columnIndexes, dateFormat) ?: continue

                        // Add to the Issue collector
                        editionList.add(issue)
                        // Only rows that parse into an edition count toward the page size. Skipped
                        // or failing rows do not, so a page can read more rows than pageSize.
                        pageNumber++
                    } catch (e: Exception) {
                        // One bad row is logged and skipped so the rest of the page is still
                        // returned.
                        Log.error("Error parsing Edition: ${e.localizedMessage}")
                    }
                }

                // Return successful result
                Result.success(Page(!nonNullCursor.isAfterLast, editionList))
            } catch (e: Exception) {
                Result.failure(InvalidPaginatorException())
            }
        }
    }

    fun invalidate() {
        // Later next() calls fail once the cursor is closed.
        isValid = false
        cursor?.close()
    }

    override fun next(callback: (Result<Page>) -> Unit) {
        Scopes.main.launch {
            // The shared mutex keeps the lazy query and the cursor reads from overlapping across
            // concurrent next() calls.
            mutex.withLock {
                if (!isValid) {
                    callback(Result.failure(InvalidPaginatorException()))
                } else {
                    if (cursor == null && !queryFailure) {
                        executeQueryIfNeeded()
                    }

                    callback(nextEditions())
                }
            }
        }
    }

    private suspend fun executeQueryIfNeeded() {
        withContext(CoroutineContexts.fs) {
            try {
                cursor = db.rawQuery(query, null)
            } catch (e: Exception) {
                queryFailure = true
            }
        }
    }
}
