/*
 * A singleton that holds the setup passed to configure and builds DistributionServiceHelper
 * instances from it. configure must run first, because reading an unset lateinit field throws
 * UninitializedPropertyAccessException. newContentService reads the stored etag and the
 * server-name and issue-list-URL providers. newPublicService uses the configured endpoint, the
 * current auth token and an etag supplied by the caller.
 */
package fi.selbenix.editions.internal.provider

import android.text.TextUtils
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.editions.internal.io.DistributionServiceHelper
import fi.selbenix.editions.internal.model.IssuesEtagStore

object DistributionServiceProvider : IDistributionServiceProvider {
    private lateinit var downloadQueue: IUrlDownloadQueue
    private lateinit var serviceEndpoint: String
    private lateinit var contentEndpointTemplate: String
    private lateinit var versionPrefix: String
    /**
     * The providers are invoked every time a service is created, so each helper gets their current
     * values rather than those from configure time.
     */
    private lateinit var authProvider: () -> String?
    private lateinit var issuesEtagStore: IssuesEtagStore
    private lateinit var serverNameProvider: () -> String?
    private lateinit var editionsIssueListUrlProvider: () -> String?

    fun configure(
            issuesEtagStore: IssuesEtagStore,
            authProvider: () -> String?,
            serverNameProvider: () -> String?,
            downloadQueue: IUrlDownloadQueue,
            serviceEndpoint: String,
            contentEndpointTemplate: String = "https://appdata.vendor.example/dist/%s",
            versionPrefix: String = "v4/",
            editionsIssueListUrlProvider: () -> String?) {

        // Calling configure again replaces every stored value, and later helpers use the new ones.
        this.issuesEtagStore = issuesEtagStore
        this.authProvider = authProvider
        this.serverNameProvider = serverNameProvider
        this.downloadQueue = downloadQueue
        this.serviceEndpoint = serviceEndpoint
        this.contentEndpointTemplate = contentEndpointTemplate
        this.versionPrefix = versionPrefix
        this.editionsIssueListUrlProvider = editionsIssueListUrlProvider
    }

    override fun newContentService(): DistributionServiceHelper {
        val etagStore = this.issuesEtagStore
        // The etag is read when the helper is built; later changes to the store do not reach an
        // existing helper.
        val issueEtag = etagStore.etag

        val serverName = serverNameProvider()
        val editionsIssuesListUrl = editionsIssueListUrlProvider()

        // At least one of the two sources is required; with both null this throws
        // IllegalStateException.
        if (serverName == null && editionsIssuesListUrl == null) {
            throw IllegalStateException("appconfig must contain a server name or an editions issue list url")
        }

        // Always null here, passed in the position where newPublicService passes the reader token.
        val endpoint: String? = null
        // This local shadows the configured serviceEndpoint field and invokes the issue-list
        // provider a second time.
        val serviceEndpoint = editionsIssueListUrlProvider()

        return DistributionServiceHelper(
                serverName,
                downloadQueue,
                contentEndpointTemplate,
                versionPrefix,
                endpoint,
                issueEtag,
                serviceEndpoint
        )
    }

    /**
     * Unlike newContentService, the etag comes from the caller rather than from the etag store.
     */
    override fun newPublicService(issuesEtag: String?): DistributionServiceHelper {
        // A null or empty token is passed on as null.
        val readerDataToken = authProvider.invoke()

        return DistributionServiceHelper(
                serviceEndpoint,
                downloadQueue,
                contentEndpointTemplate,
                versionPrefix,
                if (TextUtils.isEmpty(readerDataToken)) null else readerDataToken,
                issuesEtag
        )
    }
}
