/*
 * Provides the URL and request helpers for the distribution service. These cover query strings for
 * app and preview configuration, endpoint formatting, joining a base URL with a path, and building
 * in-memory downloads. Each download gets a read timeout and optional ETag and authorization
 * headers. The path-based builder joins the URL, the string builder parses it, and the URL builder
 * creates and configures the download.
 */
@file:JvmName("DistributionServiceHelperKt")

package fi.selbenix.editions.internal.io

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload

import java.net.URL
import java.util.Locale

fun appConfigPath(bundleIdentifier: String, clientVersion: String, buildVersion: String,
                  deviceType: String): String {
    return "?bundle_identifier=" + bundleIdentifier +
            "&client_version=" + clientVersion +
            "&build_version=" + buildVersion +
            "&device_type=" + deviceType
}

internal fun String?.formatEndpoint(template: String): String {
    return if (this != null && this.startsWith("http://") || this != null && this.startsWith("https://")) {
        this
    } else {
        String.format(Locale.ENGLISH, /*formatString*/ template, this)
    }
}

fun previewAppConfigPath(bundleIdentifier: String, buildVersion: String,
                         deviceType: String): String {
    return "?preview_identifier=" + bundleIdentifier +
            "&build_version=" + buildVersion +
            "&device_type=" + deviceType
}

/**
 * A null or empty base gives "/path". A slash is inserted only when the base lacks a trailing one,
 * so "h/api" and "h/api/" both give "h/api/authenticate/".
 */
private fun appendPathToURL(url: String?, path: String): String {
    return if (url.isNullOrEmpty()) {
        "/${path}"
    } else {
        if (url.last() == '/') {
            "${url}${path}"
        } else {
            "${url}/${path}"
        }
    }
}

fun configureUrlDownload(baseUrl: String, path: String, downloadQueue: IUrlDownloadQueue, etag: String? = null,
                         authorization: String? = null): URLDownload {
    return configureUrlDownload(appendPathToURL(baseUrl, path), downloadQueue, etag, authorization)
}

fun configureUrlDownload(url: String, downloadQueue: IUrlDownloadQueue, etag: String? = null,
                         authorization: String? = null): URLDownload {
    // An unparsable string throws IllegalStateException with the message "Invalid URL.".
    val urlToDownload = URLDownload.getUrlFromString(url) ?: error("Invalid URL.")
    return configureDownload(urlToDownload, downloadQueue, etag, authorization)
}

fun configureDownload(url: URL, downloadQueue: IUrlDownloadQueue, etag: String? = null,
                      authorization: String? = null): URLDownload {
    val download = downloadQueue.urlDownloadFactory.downloadToMemory(url)
    download.setReadTimeout(60000)

    etag?.let {
        download.setRequestHeader("If-None-Match", it)
    }

    authorization?.let {
        download.setRequestHeader("Authorization", it)
    }

    return download
}

internal fun URLDownload.configureCallback(callback: DistributionServiceHelper.DistributionServiceCallback) {
    setListener(object : URLDownload.Listener() {
        override fun onCompletion(download: URLDownload, succeeded: Boolean, error: Exception?) {
            callback.onRequestFinished(download, succeeded, error)
        }
    })
}
