/*
 * Builds Cronet requests for a URLDownload, setting the target URL, the method, ASCII-converted
 * headers, an optional Range header for resuming into an existing file, and an optional upload
 * body. Each request gets a new CronetRequestCallback wired to the retry handler, timeout handler
 * and completion listener. Each request is also registered on the download as its cancelable
 * network request. request() pairs the built UrlRequest with its timeout handler in a Request
 * without starting it.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.utils.getCaseInsensitive

import java.util.concurrent.Executor

import org.chromium.net.CronetEngine
import org.chromium.net.UploadDataProviders
import org.chromium.net.UrlRequest

internal class CronetRequestFactory(
    private val engine: CronetEngine,
    private val requestExecutor: Executor,
    private val listener: CronetRequestCompletionListener,
) {
    /**
     * A non-null url overrides the download's own URL. A null retryHandler is replaced by a new
     * one bound to this factory.
     */
    private fun cronetRequest(
        download: URLDownload,
        retryHandler: CronetRetryHandler?,
        timeoutHandler: CronetRequestTimeoutHandler,
        exclusiveStart: Boolean,
        url: String?,
    ): UrlRequest {
        val builder = engine.newUrlRequestBuilder(
            url ?: download.url.toString(),
            CronetRequestCallback.callback(
                download,
                retryHandler ?: CronetRetryHandler(download, this),
                timeoutHandler,
                listener
            ),
            requestExecutor,
        )

        builder.setHttpMethod(download.requestMethodString())

        // Headers with null values are left out.
        download.requestHeaders?.forEach { (key, value) ->
            if (value != null) {
                builder.addHeader(HeaderUtils.lossyConvertToAscii(key), HeaderUtils.lossyConvertToAscii(value))
            }
        }

        // Add Range header for resume download
        download.destinationFile?.let { file ->
            if (file.exists() && download.canTryResume()) {
                // The file length is the next byte offset. For example, 5000 bytes on disk give
                // "bytes=5000-", or "bytes=4999-" with exclusiveStart, which asks again for the
                // last byte already held. An empty file gets no Range header.
                var rangeBeginValue = file.length()
                if (rangeBeginValue > 0) {
                    if (exclusiveStart) {
                        // HTTP Range is inclusive
                        rangeBeginValue -= 1
                    }
                    // Update rangeBeginValue property accordingly
                    download.rangeBeginValue = rangeBeginValue
                    builder.addHeader("Range", "bytes=$rangeBeginValue-")
                }
            }
        }

        // Add body
        download.bytesToUpload?.let { bytesToUpload ->
            val headers = download.requestHeaders
            // Add the content-type header if it's not already added and there's body present
            if (headers?.getCaseInsensitive("content-type") == null) {
                // Content-Type is added only when the request headers lack it, checked
                // case-insensitively. It falls back to application/octet-stream.
                if (download.contentType != null) {
                    builder.addHeader("Content-Type", download.contentType)
                } else {
                    builder.addHeader("Content-Type", "application/octet-stream")
                }
            }
            // The upload provider runs on the same executor as the callbacks.
            builder.setUploadDataProvider(UploadDataProviders.create(bytesToUpload), requestExecutor)
        }

        val request = builder.build()

        // Keep a reference to the network request
        download.setNetworkRequest(CancelableCronetRequest(request))

        return request
    }

    @JvmOverloads
    fun request(
        download: URLDownload,
        retryHandler: CronetRetryHandler? = null,
        exclusiveStart: Boolean = false,
        url: String? = null,
    ): Request {
        // Each call creates its own timeout handler, and the built request's callback shares it.
        val timeoutHandler = CronetRequestTimeoutHandler(download)
        val request = cronetRequest(download, retryHandler, timeoutHandler, exclusiveStart, url)
        return Request(download, request, timeoutHandler)
    }
}
