/*
 * Checks IssueDownloader when a cancelled download's download-info request answers only after a
 * new download of the same issue has started. The test sets up the app-wide Maggio instance and
 * swaps in a download info provider that answers only when the test resolves it. It then
 * configures the shared downloader singleton and starts, cancels and restarts a download of one
 * paid issue. Failing the first reply with NoEntitlements must leave the second download running
 * with no callbacks. tearDown invalidates the Maggio instance so the next test configures it
 * afresh.
 */
package fi.selbenix.editions.internal.service

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.view.WindowManager
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.internal.entitlements.DownloadInfo
import fi.selbenix.editions.internal.entitlements.DownloadInfoException
import fi.selbenix.editions.internal.entitlements.EditionsDownloadInfoProvider
import fi.selbenix.editions.internal.entitlements.EditionsDownloadInfoProviderHolder
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.rxjava.subjects.SingleSubject
import java.lang.reflect.Proxy
import java.util.UUID
import java.util.concurrent.Executor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IssueDownloaderTest {
    private val application: Application = RuntimeEnvironment.getApplication()
    private val sameThread = Executor { it.run() }

    /**
     * Builds a proxy of interface T whose every method returns null, for collaborators this path
     * is not expected to call; a method with a primitive return type would throw if called.
     */
    private inline fun <reified T> unused(): T =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, _, _ -> null } as T

    /**
     * Records each callback as a string, the failure's Throwable included, so the test can assert
     * that none arrived.
     */
    private class Callbacks : IssueDownloader.DownloadCallbacks {
        val events = mutableListOf<String>()
        override fun onIssueReady(id: UUID, readActivityIntent: Intent?) { events.add("ready") }
        override fun onDownloadProcessFinished(id: UUID, succeeded: Boolean, t: Throwable?) { events.add("finished $t") }
        override fun onIssueDownloadFailedWithNoEntitlements(id: UUID) { events.add("no entitlements") }
    }

    @After
    fun tearDown() {
        Maggio.invalidateInstance()
    }

    @Test
    fun lateReplyOfACancelledDownloadLeavesTheNextDownloadOfTheIssueRunning() {
        shadowOf(application).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE")
        val networking = Class.forName("fi.selbenix.ads.AppdataNetworking").getDeclaredConstructor(Context::class.java)
        networking.isAccessible = true
        // The app makes both by reflection too.
        val create = AdManager::class.java.getDeclaredMethod("create", Application::class.java, String::class.java,
            StorageOption::class.java, IAppdataNetworking::class.java, Boolean::class.javaPrimitiveType)
        create.isAccessible = true
        val adManager = create.invoke(null, application, "test", StorageOption.INTERNAL, networking.newInstance(application), false)
        val display = (application.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        Maggio.configureInstance(adManager as AdManager, display, application)

        // Each download waits for its own answer from the download info service.
        val replies = mutableListOf<SingleSubject<DownloadInfo>>()
        EditionsDownloadInfoProviderHolder.downloadInfoProvider = object : EditionsDownloadInfoProvider {
            // Each call adds one subject and returns it unresolved, so replies.size counts the
            // download-info requests made.
            override fun downloadInfo(guid: String, isFreeIssue: Boolean) = SingleSubject.create<DownloadInfo>().also { replies.add(it) }
        }
        val downloader = IssueDownloader.INSTANCE
        downloader.configure(application, StorageOption.INTERNAL, unused(), unused(), unused(), {},
            OnDiskEditionsProvider(application, sameThread, sameThread) { StorageOption.INTERNAL })
        val id = UUID.randomUUID()
        val values = ContentValues().apply {
            put("guid", id.toString())
            put("is_available_free", false)
        }

        // A paid issue waits for its download info (the user is asked to sign in), the sign-in
        // cancels it, and the user taps the issue again.
        val first = Callbacks()
        downloader.download(id, values, first)
        downloader.cancelDownload(id, false)
        val second = Callbacks()
        downloader.download(id, values, second)
        // Two requests show that the restarted download asked for its own download info rather
        // than sharing the cancelled one's.
        assertEquals(2, replies.size)

        // The cancelled download's answer, refused for the signed-out user, comes in late.
        replies[0].onError(DownloadInfoException.NoEntitlements)

        // The late NoEntitlements answers the first request only, so the second download must
        // neither end nor be told of missing entitlements.
        assertTrue(downloader.isIssueDownloading(id))
        assertEquals(emptyList<String>(), second.events)
    }
}
