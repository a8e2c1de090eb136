/*
 * Wraps an in-memory URL download as a Single. make builds a factory that takes each request and
 * creates a download through the queue's download factory. It copies only the request's non-null
 * fields onto that download, attaches a completion listener and queues the download. The listener
 * emits the response on success or a DownloadError on failure, unless the emitter has been
 * disposed. Disposal cancels the download through a cancelable reference that is set after
 * queueing and cleared on completion.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.setContentType
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleEmitter

class URLSingleFactory(private val makeMemory: (URLDownloadRequest) -> Single<URLDownloadMemoryResponse>) {
    fun makeMemorySingle(request: URLDownloadRequest): Single<URLDownloadMemoryResponse> =
        makeMemory(request)

    companion object {
        fun make(queue: IUrlDownloadQueue) = URLSingleFactory { request ->
            var cancelable: Cancelable? = null
            Single.create<URLDownloadMemoryResponse> { emitter ->
                val download = queue.urlDownloadFactory.downloadToMemory(request.url).apply {
                    this.requestMethod = request.method
                    request.headers?.forEach { setRequestHeader(it.key, it.value) }
                    request.contentType?.let { setContentType(it) }
                    request.bytesToUpload?.let { this.bytesToUpload = it }
                    request.timeoutInMilliseconds?.let { this.callTimeout = it }
                    listener = object : URLDownload.Listener() {
                        override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                            // Cleared first so that a later dispose does not cancel a download
                            // that has already finished.
                            cancelable = null
                            if (!emitter.isDisposed) {
                                if (success) {
                                    emitter.onSuccess(URLDownloadMemoryResponse.make(download))
                                } else {
                                    // Falls back to a generic exception naming the URL when the
                                    // download reports none.
                                    emitter.onError(DownloadError(request.url, exception ?: Exception("Download failed: ${request.url}")))
                                }
                            }
                        }
                    }
                }
                queue.queueDownload(download, request.prioritized)

                cancelable = download
            }.doOnDispose { cancelable?.cancel() }
        }
    }
}
