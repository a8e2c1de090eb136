/*
 * Receives Cronet callbacks for one URLDownload, streams the response body into the destination
 * file or into memory, and reports the outcome. onResponseStarted records status, headers, ETag
 * and length on the download, and may cancel early with a recorded reason that onCanceled later
 * maps to success or failure. onReadCompleted writes each filled buffer through a channel and asks
 * for the next read with the same buffer, until Cronet calls onSucceeded, onFailed or onCanceled.
 * Each of those three tells the timeout handler, closes the output, and stops early if the
 * download itself was canceled. Failures first give the retry handler a chance to resend.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.Log
import fi.selbenix.common.utils.getCaseInsensitive

import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.URL
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.WritableByteChannel

import org.chromium.net.CronetException
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo

internal class CronetRequestCallback private constructor(
    private val download: URLDownload,
    private val retryHandler: CronetRetryHandler,
    private val timeoutHandler: CronetRequestTimeoutHandler,
    private var listener: CronetRequestCompletionListener,
) : UrlRequest.Callback() {
    companion object {
        /**
         * Returns null, and builds no callback, when the destination's parent directory is missing
         * and cannot be created. A download with no file, or a file with no parent, gets a
         * callback.
         */
        fun callback(
            download: URLDownload,
            retryHandler: CronetRetryHandler,
            timeoutHandler: CronetRequestTimeoutHandler,
            listener: CronetRequestCompletionListener,
        ): CronetRequestCallback? {
            download.destinationFile?.parentFile?.let { parent ->
                if (!parent.exists() && !parent.mkdirs()) {
                    Log.error { "Could not create parent directory for file at: $parent" }
                    return null
                }
            }
            return CronetRequestCallback(download, retryHandler, timeoutHandler, listener)
        }
    }

    private var outputStream: OutputStream? = null
    private var receiveChannel: WritableByteChannel? = null
    private var receivedBytes: Long = 0L
    /**
     * Parsed from Content-Length in onResponseStarted. It stays 0 when the header is absent, and
     * progress updates then get 0 as the total.
     */
    private var contentLength: Long = 0L

    /**
     * Records why onResponseStarted canceled the request, so onCanceled can report success or
     * failure instead of treating the cancel as a plain abort.
     */
    enum class CancelReason {
        UNSATISFIABLE_RANGE,
        FULL_FILE_ON_DISK,
        SKIP_BODY_DOWNLOAD,
    }

    private var cancelReason: CancelReason? = null

    /**
     * In-memory bodies are handed to the download as bytes before closing, and file output is
     * flushed and closed. A null stream, meaning no body was prepared, is ignored.
     */
    private fun closeOutputStream(outputStream: OutputStream?) {
        when (outputStream) {
            is ByteArrayOutputStream -> {
                download.setDownloadedBytes(outputStream.toByteArray())
                outputStream.close()
            }
            is FileOutputStream -> {
                outputStream.flush()
                outputStream.close()
            }
        }
    }

    private fun prepareDownload() {
        val destinationFile = download.destinationFile
        // When resume is possible the file is opened in append mode, so bytes already on disk stay
        // in front of a ranged response.
        outputStream = if (destinationFile != null) {
            FileOutputStream(destinationFile, download.canTryResume())
        } else {
            ByteArrayOutputStream()
        }
        receiveChannel = Channels.newChannel(outputStream)
    }

    private fun shouldDownloadBody(): Boolean {
        val interceptor = download.responseInterceptor
        return interceptor.shouldDownloadBody(download.httpStatusCode, download.requestMethod, download.responseHeaders)
    }

    override fun onCanceled(request: UrlRequest?, info: UrlResponseInfo?) {
        timeoutHandler.didComplete()
        closeOutputStream(outputStream)
        if (download.isCanceled) return
        // A cancel with no recorded reason reports failure only when the download timed out;
        // otherwise nothing is reported here.
        when (cancelReason) {
            CancelReason.UNSATISFIABLE_RANGE -> {
                Log.debug { "Failing request due to unsatisfiable range." }
                // A 416 status marks the next retry to check whether the whole file is already
                // present. The failure then goes through onFailed so the retry handler can act on
                // it.
                download.setCheckForFullFileInNextRetry(true)
                onFailed(request, info, UnsatisfiableRangeException())
            }
            CancelReason.FULL_FILE_ON_DISK -> {
                // Progress is reported as complete, for example 5000 of 5000, before success.
                download.onProgressUpdate(contentLength, contentLength)
                onSucceeded(request, info)
            }
            CancelReason.SKIP_BODY_DOWNLOAD -> {
                onSucceeded(request, info)
            }
            else -> {
                if (download.didTimeout()) {
                    onFailed(request, info, TimeoutException())
                }
            }
        }
    }

    override fun onFailed(request: UrlRequest?, info: UrlResponseInfo?, error: CronetException?) {
        timeoutHandler.didComplete()
        closeOutputStream(outputStream)
        if (download.isCanceled) return

        // A non-null action means the retry handler will resend. Running it takes the place of
        // reporting completion.
        retryHandler.retryRequest(error)?.let { action ->
            action.invoke()
            return
        }

        Log.debug { "Download failed for URL: ${download.url}" }
        download.notifyListenerOnDownloadComplete(false, error)
        listener.onDownloadCompleted(download)
    }

    override fun onReadCompleted(request: UrlRequest?, info: UrlResponseInfo?, buffer: ByteBuffer?) {
        timeoutHandler.didRead()
        if (download.isCanceled) {
            request?.cancel()
            return
        }

        // The buffer is flipped so the channel writes only the bytes Cronet just filled. For
        // example, 1000 received bytes give position 0 and limit 1000.
        buffer?.flip()

        try {
            receiveChannel?.write(buffer)
        } catch (ex: IOException) {
            Log.error(ex)
            throw ex
        }

        // After the write the position equals the bytes taken from the buffer, so 1000 written
        // bytes add 1000 here.
        receivedBytes += (buffer?.position() ?: 0).toLong()
        download.onProgressUpdate(receivedBytes, contentLength)

        // Clear the buffer so it can be reused.
        buffer?.clear()

        // The same buffer is reused, and Cronet answers with another onReadCompleted or with a
        // terminal callback.
        request?.read(buffer)
    }

    override fun onRedirectReceived(request: UrlRequest?, info: UrlResponseInfo?, newLocationUrl: String?) {
        timeoutHandler.didReceiveResponse()
        if (download.isCanceled) {
            request?.cancel()
            return
        }

        Log.verbose { "Redirect: ${download.url} -> $newLocationUrl" }

        // When either URL is unknown the redirect is allowed.
        val allowRedirect = info?.url?.let { url ->
            newLocationUrl?.let { newUrl ->
                shouldAllowRedirect(URL(url), newUrl)
            }
        } ?: true
        if (!allowRedirect) {
            throw IOException("HTTP scheme changed, not allowing redirect")
        }

        // When the retry handler returns a resend action for this redirect, the current request is
        // canceled and a new one is sent instead of following the redirect.
        retryHandler.cookieRedirectRequest(info, newLocationUrl)?.let { resend ->
            request?.cancel()
            resend.invoke()
        } ?: request?.followRedirect()
    }

    override fun onResponseStarted(request: UrlRequest?, info: UrlResponseInfo?) {
        timeoutHandler.didReceiveResponse()
        if (download.isCanceled) {
            request?.cancel()
            return
        }

        Log.verbose { "${download.url}: $info" }

        info?.allHeaders?.let { headers ->
            download.responseHeaders = HeaderUtils.getFlattenedHeaderFields(headers)
        }
        info?.let { download.httpStatusCode = it.httpStatusCode }
        info?.allHeaders?.getCaseInsensitive("ETag")?.let { download.etag = it.firstOrNull() }
        info?.allHeaders?.getCaseInsensitive("Content-Length")?.let {
            contentLength = it.firstOrNull()?.toLong() ?: 0L
        }
        download.setExpectedContentLength(contentLength)

        download.notifyListenerOnReceivedResponse()

        // 416 means the server cannot satisfy the Range header that was sent for resuming.
        if (info?.httpStatusCode == 416) {
            cancelReason = CancelReason.UNSATISFIABLE_RANGE
            request?.cancel()
            return
        }

        // When the file on disk already holds the full content, the body is skipped and onCanceled
        // reports success.
        if (retryHandler.isFullFileOnDisk(contentLength)) {
            cancelReason = CancelReason.FULL_FILE_ON_DISK
            request?.cancel()
            return
        }

        if (!shouldDownloadBody()) {
            cancelReason = CancelReason.SKIP_BODY_DOWNLOAD
            request?.cancel()
            return
        }

        prepareDownload()

        // One 64 KiB direct buffer serves every read of this response.
        request?.read(ByteBuffer.allocateDirect(64 * 1024))

        val localOutputStream = outputStream
        // The file is emptied unless resume is allowed and the server answered 206 Partial
        // Content. For example, a resume attempt answered with 200 and the full body starts from
        // an empty file instead of appending after the old bytes.
        if (localOutputStream is FileOutputStream && (!download.canTryResume() || download.httpStatusCode != 206)) {
            localOutputStream.channel.truncate(0)
        }
        timeoutHandler.didStartReading()
    }

    override fun onSucceeded(request: UrlRequest?, info: UrlResponseInfo?) {
        timeoutHandler.didComplete()
        closeOutputStream(outputStream)
        if (download.isCanceled) return
        Log.debug {
            val url = download.url
            val code = download.httpStatusCode
            "Download completed successfully, URL: $url, status: $code"
        }
        download.notifyListenerOnDownloadComplete(true, null)
        // Error reporting runs only after the listener has been told of success.
        DownloadErrorReporting.INSTANCE.sendErrorReportIfNeeded(download)
        listener.onDownloadCompleted(download)
    }

    /**
     * newLocationUrl is resolved against the previous URL, so a relative location keeps the old
     * protocol. For example, http to https is allowed, and https to http is rejected.
     */
    fun shouldAllowRedirect(previousUrl: URL, newLocationUrl: String?): Boolean {
        val newUrl = URL(previousUrl, newLocationUrl)
        return when {
            // Allow http -> http, https -> https
            previousUrl.protocol == newUrl.protocol -> true
            // Allow upgrading http -> https
            previousUrl.protocol == "http" && newUrl.protocol == "https" -> true
            else -> false
        }
    }
}
