/*
 * Presents the issue catalogs of several organizations as one queryable set. Each organization's
 * SQLite file is attached to an in-memory connection under the organization's name. Queries are
 * then built as UNIONs over the attached schemas. open() must run first: until then, and after
 * close(), queries return an empty paginator, null or an empty list. Every paginator created
 * shares the connection, the mutex and the GMT date format, and is tracked so close() can
 * invalidate it before the connection goes away.
 */
package fi.selbenix.editions.internal.provider

import android.database.Cursor

import fi.selbenix.common.Log
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionsProduct
import fi.selbenix.editions.Paginator
import android.database.sqlite.SQLiteDatabase

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import kotlinx.coroutines.sync.Mutex

/**
 * This is appended after the whole UNION or the WHERE clause, so the newest issues come first
 * across all organizations together.
 */
private const val orderByPublishedAtDesc = "ORDER BY published_at DESC"
class CatalogDatabase(
    private val organizations: List<String>,
    private val dbsPath: String,
    private val mutex: Mutex,
) {
    /**
     * Maps each organization name to its file at dbsPath/<name>.sqlite3. The map is built once
     * from the constructor list, so it also holds organizations whose attach later fails.
     */
    private val dbs =
        organizations
            .associateWith {
                OrganizationCatalogDatabase(
                    it,
                    File(dbsPath, "$it.sqlite3").absolutePath,
                )
            }

    /**
     * Output looks like "2024-01-31T12:00:00Z", because zone is fixed to GMT and XXX writes ISO 8601
     * offsets ("Z" or "+02:00", also on the JVM, where ZZZZZ gives "+0000"), which SQLite datetime()
     * can parse.
     */
    private val dateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).apply {
            timeZone = TimeZone.getTimeZone("GMT")
        }

    /**
     * Entries are removed only in close(), so the list grows with every allEditions() or
     * editions() call while the database is open.
     */
    private val paginators = mutableListOf<PaginatorImpl>()

    /**
     * Holds only the organizations whose ATTACH succeeded, and every UNION query is built from
     * this list. It is empty before open() and after close().
     */
    private val attachedOrganizations = mutableListOf<String>()

    private fun allIssuesInOrgQuery(organization: String): String {
        // The schema name is the ATTACH alias used in open(). For organization "acme" this gives
        // SELECT * FROM 'acme'.issues.
        return "SELECT * FROM '$organization'.issues"
    }

    private fun productsQuery(organization: String): String {
        return "SELECT DISTINCT product_tag, product_name, org_tag FROM '$organization'.issues"
    }

    private fun allIssuesQuery(): String {
        // With organizations "a" and "b" this gives "SELECT * FROM 'a'.issues UNION SELECT * FROM
        // 'b'.issues". UNION also drops rows that are identical across organizations.
        return attachedOrganizations.joinToString(" UNION ") { allIssuesInOrgQuery(it) }
    }

    /**
     * This in-memory connection has no tables of its own and only hosts the attached organization
     * files. It is null until open() and again after close().
     */
    private var db: SQLiteDatabase? = null

    fun allEditions(pageSize: Int = 0): Paginator {
        // The empty paginator is not tracked, because close() has nothing to invalidate for it.
        val db = db ?: return EmptyPaginator()
        val allIssuesQuery = allIssuesQuery()
        return PaginatorImpl(pageSize, "$allIssuesQuery $orderByPublishedAtDesc", db, mutex, dateFormat).also { paginatorImpl ->
            paginators.add(paginatorImpl)
        }
    }

    fun close() {
        paginators.forEach {
            // Paginators are invalidated before the connection closes, so none of them keeps using
            // a closed database.
            it.invalidate()
        }
        paginators.clear()
        db?.close()
        db = null
        // Clearing the list lets a later open() rebuild it from scratch without duplicate entries.
        attachedOrganizations.clear()
    }

    fun edition(id: UUID): Edition? {
        val db = db ?: return null
        val allIssuesQuery = allIssuesQuery()
        // Wrapping the UNION in a subquery makes the WHERE clause apply to every organization. The
        // id is lowercased, so only uuids stored in lowercase match.
        val finalQuery = "SELECT * FROM ($allIssuesQuery) WHERE uuid = '${id.toString().lowercase()}'"
        var cursor: Cursor? = null
        var output: Edition? = null
        try {
            cursor = db.rawQuery(finalQuery, null)
            if (cursor != null) {
                // Only the first matching row is read. If several organizations hold the same
                // uuid, the row SQLite returns first wins.
                if (cursor?.moveToNext() == true) {
                    try {
                        val columnIndexes = ColumnIndexes(cursor!!)
                        output = PaginatorImplKt.readEdition(cursor!!, columnIndexes, dateFormat)
                    } catch (exception: Exception) {
                        // A row that fails to parse is logged and leaves output null.
                        Log.error("Error parsing Edition: ${exception.localizedMessage}")
                    }
                }
            }
        } catch (exception: Exception) {
            // A query failure is also logged and ends with null, never an exception.
            Log.error("Error getting Edition: ${exception.localizedMessage}")
        }
        // The cursor is closed after both the success path and the failure paths.
        cursor?.close()
        return output
    }

    fun editions(
        productsAndIssuers: List<String>?,
        from: Date?,
        to: Date?,
        pageSize: Int?
    ): Paginator {
        val db = db
            ?: return EmptyPaginator()
        val allIssuesQuery = allIssuesQuery()
        val conditions = mutableListOf<String>()
        if (productsAndIssuers != null) {
            // Each entry has the form "org/product": "acme/news" gives product "news" and org
            // "acme". An entry without a slash, such as "news", uses the same text for both, which
            // matches the bare tags that products() emits.
            val products = productsAndIssuers.map { it.split("/").last() }
            val issuers = productsAndIssuers.map { it.split("/").first() }
            // Single quotes are doubled so the tags stay inside their SQL string literals
            val mappedProductsIssuers = products.zip(issuers).map {
                "(product_tag = '${it.first.replace("'", "''")}' AND org_tag = '${it.second.replace("'", "''")}')"
            }
            // The OR group is wrapped in parentheses so it is combined as one unit with the date
            // conditions joined by AND.
            conditions.add("(${mappedProductsIssuers.joinToString(" OR ")})")
        }
        from?.let {
            // Dates are written in GMT. The lower bound is inclusive and the upper bound
            // exclusive, so a range from midnight Jan 1 to midnight Jan 2 covers exactly one day.
            val fromString = dateFormat.format(it)
            val fromCondition = "datetime(published_at) >= datetime('$fromString')"
            conditions.add(fromCondition)
        }
        to?.let {
            val toString = dateFormat.format(it)
            val toCondition = "datetime(published_at) < datetime('$toString')"
            conditions.add(toCondition)
        }
        // Without any condition the plain UNION is used, with no subquery around it.
        val conditionsString =
            if (conditions.isNotEmpty()) "SELECT * FROM ($allIssuesQuery) " + " WHERE ${conditions.joinToString(" AND ")}" else allIssuesQuery
        val query = "$conditionsString $orderByPublishedAtDesc"
        // A null pageSize becomes 0, the same value allEditions() uses by default.
        return PaginatorImpl(pageSize ?: 0, query, db, mutex, dateFormat).also { paginatorImpl ->
            paginators.add(paginatorImpl)
        }
    }

    /**
     * Returns null for an organization that was not in the constructor list.
     */
    fun getOrganizationDB(organization: String) = dbs[organization]

    fun open() {
        // Calling open() again is a no-op while the database is already open.
        if (db != null) return
        db = SQLiteDatabase.openOrCreateDatabase(":memory:", null)
        db?.let { db ->
            dbs.entries.forEach { entry ->
                // An organization database that fails to attach is skipped
                try {
                    // The alias is the organization name, which allIssuesInOrgQuery and
                    // productsQuery rely on.
                    db.execSQL("ATTACH DATABASE '${entry.value.path}' AS '${entry.key}';")
                    attachedOrganizations.add(entry.key)
                } catch (exception: Exception) {
                    Log.error("Error attaching ${entry.key}: ${exception.localizedMessage}")
                }
            }
        }
    }

    fun products(): List<EditionsProduct> {
        val db = db ?: return emptyList()
        val finalQuery = attachedOrganizations.joinToString(" UNION ") { productsQuery(it) }
        val cursor = db.rawQuery(finalQuery, null)
        // A missing column gives index -1. The getString failure that follows is caught for each
        // row and logged.
        val productColumnIndex = cursor.getColumnIndex("product_tag")
        val productNameColumnIndex = cursor.getColumnIndex("product_name")
        val orgColumnIndex = cursor.getColumnIndex("org_tag")
        val result = mutableListOf<EditionsProduct>()
        while (cursor.moveToNext()) {
            try {
                val productTag = cursor.getString(productColumnIndex)
                val productName = cursor.getString(productNameColumnIndex)
                val orgTag = cursor.getString(orgColumnIndex)
                // Org "acme" with product "news" becomes "acme/news", while a product tagged the
                // same as its org stays bare. This is the format editions() splits back apart.
                val product = if (productTag != orgTag) "$orgTag/$productTag" else productTag
                result.add(EditionsProduct(product, productName))
            } catch (exception: Exception) {
                Log.error("Error parsing product")
            }
        }
        // Unlike edition(), a failure in rawQuery is not caught here and reaches the caller.
        cursor.close()
        return result
    }
}
