/*
 * Builds an SQLite file with an issues table of three editions in a temporary CatalogDB folder,
 * opens it through CatalogDatabase for org acme, and reads editions back through the Paginator it
 * returns. Results arrive through a callback, so nextPage idles the main looper until one comes.
 */
package fi.selbenix.editions.internal.provider

import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import fi.selbenix.editions.Page
import fi.selbenix.editions.Paginator
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.sync.Mutex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CatalogDatabaseTest {
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var catalog: CatalogDatabase

    @Before
    fun createCatalog() {
        val dir = folder.newFolder("CatalogDB")
        SQLiteDatabase.openOrCreateDatabase(File(dir, "acme.sqlite3"), null).use { db ->
            db.execSQL(
                "CREATE TABLE issues (uuid TEXT, published_at TEXT, name TEXT, description TEXT, product_name TEXT, " +
                    "org_tag TEXT, product_tag TEXT, is_available_free INTEGER, master_cover_json TEXT, " +
                    "metadata_version INTEGER, package_version INTEGER)"
            )
            // Rows are (uuid, published_at, name, product, free flag) and are not in date order,
            // so the asserted newest-first order cannot come from insertion order.
            listOf(
                arrayOf("11111111-1111-1111-1111-111111111111", "2024-03-01T06:00:00+00:00", "Daily 1.3.", "daily", 0),
                arrayOf("22222222-2222-2222-2222-222222222222", "2024-03-03T06:00:00+00:00", "Daily 3.3.", "daily", 1),
                arrayOf("33333333-3333-3333-3333-333333333333", "2024-03-02T06:00:00+00:00", "Weekly 9", "weekly", 0),
            ).forEach { (uuid, date, name, product, free) ->
                db.execSQL(
                    "INSERT INTO issues VALUES (?, ?, ?, NULL, ?, 'acme', ?, ?, ?, 1, 2)",
                    arrayOf(uuid, date, name, "Acme $product", product, free, """{"width":600,"height":800,"url":"http://127.0.0.1/$uuid.jpg"}""")
                )
            }
        }
        catalog = CatalogDatabase(listOf("acme"), dir.absolutePath, Mutex()).apply { open() }
    }

    @After
    fun closeCatalog() = catalog.close()

    private fun nextPage(paginator: Paginator): Page {
        var result: Result<Page>? = null
        paginator.next { result = it }
        // Waits up to five seconds, idling the main looper every 5 ms so a callback posted there
        // can run; if none arrives, result!! throws and the test fails.
        val deadline = System.currentTimeMillis() + 5000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return result!!.getOrThrow()
    }

    @Test
    fun pagesThroughAllEditionsNewestFirst() {
        val paginator = catalog.editions(null, null, null, 2)

        val first = nextPage(paginator)
        assertTrue(first.hasNext)
        assertEquals(listOf("Daily 3.3.", "Weekly 9"), first.editions.map { it.title })
        assertEquals("acme/daily", first.editions[0].productTag)
        // Daily 3.3. is the only row inserted with free flag 1.
        assertTrue(first.editions[0].isFree)
        assertEquals(800, first.editions[0].coverSize.height)

        val second = nextPage(paginator)
        assertFalse(second.hasNext)
        assertEquals(listOf("Daily 1.3."), second.editions.map { it.title })
    }

    @Test
    fun filtersByProductAndPublishDate() {
        // Midnight UTC on 2 March: Daily 1.3. falls before it and Weekly 9 fails the product
        // filter, leaving only the 3 March daily.
        val from = SimpleDateFormat("yyyy-MM-dd Z", Locale.ROOT).parse("2024-03-02 +0000")
        val page = nextPage(catalog.editions(listOf("acme/daily"), from, null, null))

        assertFalse(page.hasNext)
        assertEquals(listOf("22222222-2222-2222-2222-222222222222"), page.editions.map { it.id.toString() })
    }
}
