/*
 * Outcome of a fetch: a status of 300 or above, a caught exception, missing content, or body with
 * MIME type.
 */
package fi.selbenix.maggio.library.news

import java.io.InputStream

sealed class NewsNetworkingResult {
    data class HttpError(val responseCode: Int) : NewsNetworkingResult()
    data class DownloadError(val exception: Exception) : NewsNetworkingResult()
    object ContentError : NewsNetworkingResult()
    data class Ok(val content: InputStream, val mimeType: String) : NewsNetworkingResult()
}
