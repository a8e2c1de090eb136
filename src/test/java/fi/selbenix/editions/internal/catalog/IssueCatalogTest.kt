/*
 * Checks that a catalog built from an issue list written to internal storage exposes its product
 * tags, picks a variant per issue, and filters on the on-disk state set through the same provider
 * it reads from. Every executor passed in runs its task inline on the calling thread, so loading
 * finishes before the assertions.
 */
package fi.selbenix.editions.internal.catalog

import android.content.Context
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.internal.io.AllIssuesLoader
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.util.DataStorage
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IssueCatalogTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Runs each task at once on the calling thread, which is why the assertions straight after
     * updateIssues need no waiting.
     */
    private val sameThread = Executor { it.run() }

    @Test
    fun loadsTheIssueListWithTheBestVariantForTheDevice() {
        DataStorage.issuesJsonFile(context, StorageOption.INTERNAL)!!.writeText(
            """{"issues_hash":"h1","issues":[
              {"guid":"11111111-1111-1111-1111-111111111111","name":"Daily 1.3.","product_tag":"daily","published_at":"2024-03-01T06:00:00+0000",
               "metadata_version":2,"package_version":3,"cover_image_url":"http://127.0.0.1/c.jpg","cover_image_size":{"width":600,"height":800},
               "variants":[{"name":"tablet","archive_url":"http://127.0.0.1/t.tar"},{"name":"print"},{"name":"phone","archive_url":"http://127.0.0.1/p.tar"}]},
              {"guid":"22222222-2222-2222-2222-222222222222","name":"Weekly 9","product_tag":"weekly","published_at":"2024-03-02T06:00:00+0000",
               "variants":[{"name":"tablet","archive_url":"http://127.0.0.1/w.tar"}]}]}"""
        )
        val onDisk = OnDiskEditionsProvider(context, sameThread, sameThread) { StorageOption.INTERNAL }
        val catalog = IssueCatalog(AllIssuesLoader(context, sameThread, sameThread, { StorageOption.INTERNAL }, {}), onDisk)

        var loaded = false
        catalog.updateIssues { loaded = it }

        assertTrue(loaded)
        assertEquals(setOf("daily", "weekly"), catalog.allProductTags().toSet())
        val daily = catalog.issue(UUID.fromString("11111111-1111-1111-1111-111111111111"))!!
        // The daily lists tablet, print (without an archive_url) and phone, and phone with its
        // archive URL is the expected pick; the weekly has only a tablet variant, so it gets
        // tablet.
        assertEquals("phone", daily.getVariant().name)
        assertEquals("http://127.0.0.1/p.tar", daily.getVariant().archiveUrl)
        assertEquals(3, daily.getPackageVersion())
        assertEquals(800, daily.coverImageSize!!.height)
        assertEquals("tablet", catalog.latestIssueForProductTag("weekly")!!.getVariant().name)

        // Once the daily is downloaded, a filter on the on-disk state finds it.
        onDisk.updateOnDiskStateForIssue(daily.uuid, true, true, Date())
        // The catalog shares onDisk, so marking the daily as downloaded there is what this filter
        // sees; the weekly is left out because its on-disk state was never set.
        assertEquals(listOf(daily.uuid), catalog.filteredIssues { it.isOnDisk }.map { it.uuid })
    }
}
