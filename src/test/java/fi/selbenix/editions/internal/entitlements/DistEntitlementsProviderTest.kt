/*
 * Checks how DistEntitlementsProvider decides access to an issue from an authorization response
 * held in its cache file, without making any request. The provider helper writes or deletes
 * issues_authorization.json in the app's files dir before building the provider, so each test
 * starts from exactly the response it names. With a response, a free issue, a held product inside
 * and outside its date range, and an unheld product are checked. Without one the answer is
 * UNKNOWN, even for a free issue.
 */
package fi.selbenix.editions.internal.entitlements

import android.content.Context
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.editions.internal.catalog.MaggioIssue
import fi.selbenix.editions.internal.model.RemoteIssue
import java.io.File
import java.lang.reflect.Proxy
import java.net.URL
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DistEntitlementsProviderTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Runs each task inline on the calling thread, so work the provider submits to its executors
     * is done before the submitting call returns.
     */
    private val sameThread = Executor { it.run() }

    /** A provider that starts from the authorization the server gave last time (its cache file). */
    private fun provider(authorizationResponse: String?): DistEntitlementsProvider {
        val cache = File(context.filesDir, "issues_authorization.json")
        if (authorizationResponse != null) cache.writeText(authorizationResponse) else cache.delete()
        return DistEntitlementsProvider(
            { null }, { null }, null, null,
            URL("http://127.0.0.1:9/v4/issues_authorization"),
            // Deciding access from a held authorization makes no requests.
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IAppdataNetworking::class.java)) { _, _, _ ->
                throw UnsupportedOperationException()
            } as IAppdataNetworking,
            null,
            DistAuthorizationResponseProcessor(context.getSharedPreferences("test", Context.MODE_PRIVATE), null, null, null),
            cache, sameThread, sameThread,
        )
    }

    /**
     * All issues share one guid; only product tag, publish time and the free flag vary, so these
     * alone decide each result.
     */
    private fun issue(productTag: String, publishedAt: String, free: Boolean = false) = MaggioIssue(
        RemoteIssue().apply {
            guid = "44444444-4444-4444-4444-444444444444"
            this.productTag = productTag
            this.publishedAt = publishedAt
            isAvailableFree = free
        },
        false, false, null,
    )

    @Test
    fun decidesIssueAccessFromHeldProducts() {
        val provider = provider(
            """{"authorization":{"blob":"b","expires":"2099-01-01T00:00:00Z","entitlements":{"products":[
                {"product_tag":"acme/daily","ranges":[{"from":"2024-01-01T00:00:00Z","to":"2024-06-30T00:00:00Z"}]}]}}}"""
        )

        assertEquals(IssueAccess.HAS_ACCESS, provider.accessToIssue(issue("acme/weekly", "2024-03-01T06:00:00+0000", free = true)))
        assertEquals(IssueAccess.HAS_ACCESS, provider.accessToIssue(issue("acme/daily", "2024-03-01T06:00:00+0000")))
        // 1 August 2024 falls after the range's 30 June end, so holding acme/daily does not grant
        // access.
        assertEquals(IssueAccess.NO_ACCESS, provider.accessToIssue(issue("acme/daily", "2024-08-01T06:00:00+0000")))
        // Same date as the granted daily case, but acme/weekly is not among the held products and
        // this issue is not free.
        assertEquals(IssueAccess.NO_ACCESS, provider.accessToIssue(issue("acme/weekly", "2024-03-01T06:00:00+0000")))
    }

    @Test
    fun accessIsUnknownUntilAnAuthorizationExists() {
        assertEquals(IssueAccess.UNKNOWN, provider(null).accessToIssue(issue("acme/daily", "2024-03-01T06:00:00+0000", free = true)))
    }
}
