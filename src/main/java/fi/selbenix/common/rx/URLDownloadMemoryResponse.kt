package fi.selbenix.common.rx

import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.utils.getCaseInsensitive

/**
 * The result of a finished in-memory download: the status code, the body (empty when none was
 * read) and the response headers.
 */
class URLDownloadMemoryResponse(
    val statusCode: Int,
    val bytes: ByteArray,
    private val headers: Map<String, String>,
) {
    /**
     * Header names match in any case.
     */
    fun responseHeader(name: String): String? = headers.getCaseInsensitive(name)

    companion object {
        // Takes the status, bytes and headers as the download holds them at this call. Null
        // headers become an empty map, so responseHeader then returns null.
        fun make(download: URLDownload) = URLDownloadMemoryResponse(
            download.httpStatusCode,
            download.downloadedBytes,
            download.responseHeaders.orEmpty(),
        )
    }
}
