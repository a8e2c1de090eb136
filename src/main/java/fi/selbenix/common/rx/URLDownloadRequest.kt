/*
 * Holds one download's parameters: the URL, the request method (GET unless given), optional
 * headers, timeout, content type and upload body, and a priority flag.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

data class URLDownloadRequest(
    val url: URL,
    val method: URLDownload.RequestMethod = URLDownload.RequestMethod.GET,
    val headers: Map<String, String>? = null,
    val timeoutInMilliseconds: Int? = null,
    val prioritized: Boolean = false,
    val contentType: ContentType? = null,
    val bytesToUpload: ByteArray? = null,
) {
    /**
     * Prints the upload bytes' contents, or null when there are none, instead of an array
     * reference.
     */
    override fun toString(): String {
        return "URLDownloadRequest(url=$url, method=$method, headers=$headers, timeoutInMilliseconds=$timeoutInMilliseconds, prioritized=$prioritized, contentType=$contentType, bytesToUpload=${bytesToUpload?.contentToString()})"
    }
}
