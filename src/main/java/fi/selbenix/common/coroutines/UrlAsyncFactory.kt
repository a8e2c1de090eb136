/*
 * Turns the callback-based download queue into suspending calls that return an in-memory response:
 * request settings are copied onto a memory download, its listener resumes the caller, and
 * cancelling the caller cancels the download.
 */
package fi.selbenix.common.coroutines

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.URLDownloadMemoryResponse
import fi.selbenix.common.rx.URLDownloadRequest
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.setContentType
import java.net.URL
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

class UrlAsyncFactory(private val queue: IUrlDownloadQueue) {
    suspend fun makeMemory(url: String): URLDownloadMemoryResponse {
        // Throws MalformedURLException if the string is not a valid URL, before any download is
        // created.
        return makeMemory(URLDownloadRequest(URL(url)))
    }

    suspend fun makeMemory(request: URLDownloadRequest): URLDownloadMemoryResponse {
        return suspendCancellableCoroutine { cont ->

            val download = queue.urlDownloadFactory.downloadToMemory(request.url)
            download.requestMethod = request.method

            request.headers?.forEach { (key, value) ->
                download.setRequestHeader(key, value)
            }

            request.contentType?.let { download.setContentType(it) }
            request.bytesToUpload?.let { download.bytesToUpload = it }
            request.timeoutInMilliseconds?.let { download.callTimeout = it.toInt() }

            // After cancellation the listener does nothing; otherwise success resumes with a
            // response built from the download, and failure throws an Exception naming the URL and
            // the cause's message.
            download.listener = object : URLDownload.Listener() {
                override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                    if (!cont.isCancelled) {
                        if (success) cont.resume(URLDownloadMemoryResponse.make(download))
                        else cont.resumeWithException(Exception("Download failed: ${request.url} - ${exception?.localizedMessage}"))
                    }
                }
            }
            cont.invokeOnCancellation {
                download.cancel()
            }

            // Queued last, once the listener and the cancellation handler are in place, so an
            // early completion or cancel still reaches this coroutine.
            this.queue.queueDownload(download)
        }
    }
}
