/*
 * Builds and queues download requests against a distribution service for authentication, app
 * configuration, preview configuration and the issues list. Each request is built from the base
 * URL with the constructor's ETag and authorization applied. The caller's callback is attached and
 * the request is queued. It is then returned so the caller can cancel it.
 */
package fi.selbenix.editions.internal.io

import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload

import java.util.Locale

class DistributionServiceHelper @JvmOverloads constructor(endpoint: String?,
                                         private val downloadQueue: IUrlDownloadQueue,
                                         private val contentEndpointTemplate: String,
                                         private val versionPrefix: String,
                                         private val authorization: String? = null,
                                         private val etag: String? = null,
                                         private val editionsIssuesListUrl: String? = null) {
    /**
     * A full http or https endpoint is used as is; any other value, null included, is formatted
     * into the template.
     */
    private val urlString: String = endpoint.formatEndpoint(contentEndpointTemplate)

    /**
     * Takes an absolute URL; the path variant below joins a path onto the base URL instead.
     */
    private fun getUrlDownload(url: String): URLDownload {
        return configureUrlDownload(url, downloadQueue, etag, authorization)
    }

    private fun getUrlDownloadForPath(path: String): URLDownload {
        return configureUrlDownload(urlString, path, downloadQueue, etag, authorization)
    }

    private fun performAuthenticateRequest(valueOfHeader: String, callback: DistributionServiceCallback): Cancelable {
        // The given header value is set after the shared configuration, which may already have
        // added the constructor's authorization.
        val download = getUrlDownloadForPath("authenticate/").apply {
            setRequestHeader("Authorization", valueOfHeader)
            setResponseInterceptor { _, _, _ -> true }
        }
        // The listener is attached before queueing, so the callback is in place before the queue
        // can start the download.
        download.configureCallback(callback)
        downloadQueue.queueDownload(download)
        return download
    }

    private fun performIssuesRequest(callback: DistributionServiceCallback): Cancelable {
        // A configured issues list URL is used whole. Otherwise the path is the version prefix
        // followed by issues_metadata.json, so a prefix of "v2/" gives
        // base/v2/issues_metadata.json.
        val download = editionsIssuesListUrl
                ?.let { getUrlDownload(it) }
                ?: run { getUrlDownloadForPath(/*path*/ String.format(Locale.US, "%sissues_metadata.json", versionPrefix)) }
        download.configureCallback(callback)
        downloadQueue.queueDownload(download)
        return download
    }

    fun performAuthenticateRequestWithAuthorizationHeader(authorizationHeader: String, callback: DistributionServiceCallback): Cancelable {
        return performAuthenticateRequest(authorizationHeader, callback)
    }

    /**
     * Behaves the same as the header variant: the string is sent unchanged as the Authorization
     * header, with nothing added or encoded.
     */
    fun performAuthenticateRequestWithBasicAuthorization(basicAuthorization: String, callback: DistributionServiceCallback): Cancelable {
        return performAuthenticateRequest(basicAuthorization, callback)
    }

    fun performGetAppConfigRequest(bundleIdentifier: String, clientVersion: String, buildVersion: String,
                                   deviceType: String,
                                   callback: DistributionServiceCallback): Cancelable {
        val download = getUrlDownloadForPath(appConfigPath(bundleIdentifier, clientVersion, buildVersion, deviceType))
        download.configureCallback(callback)
        downloadQueue.queueDownload(download)
        return download
    }

    fun performGetIssuesAnonymousRequest(callback: DistributionServiceCallback): Cancelable {
        return performIssuesRequest(callback)
    }

    fun performGetPreviewAppConfigRequest(previewIdentifier: String, buildVersion: String,
                                          callback: DistributionServiceCallback, deviceType: String): Cancelable {
        val download = getUrlDownloadForPath(previewAppConfigPath(previewIdentifier, buildVersion, deviceType))
        download.configureCallback(callback)
        downloadQueue.queueDownload(download)
        return download
    }

    fun interface DistributionServiceCallback {
        fun onRequestFinished(download: URLDownload, succeeded: Boolean, error: Exception?)
    }
}
