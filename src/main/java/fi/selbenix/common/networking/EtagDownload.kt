package fi.selbenix.common.networking

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload

/**
 * Handles downloads using etags.
 *
 * Sets the etag header and completes with [Result.SUCCESS] on
 * HTTP status code 200 or 206 (partial). Completes with [Result.NOT_MODIFIED]
 * on 304 and with [Result.FAILED] otherwise. In case of SUCCESS the new
 * etag will be set to the delegate.
 *
 * @param download Download
 * @param downloadQueue Queue to used to start the download
 */
internal class EtagDownload(
    private val download: URLDownload,
    private val downloadQueue: IUrlDownloadQueue
) {
    interface Delegate {
        var etag: String?
        fun onDownloadCompleted(download: URLDownload, result: Result)
    }

    enum class Result {
        SUCCESS,
        NOT_MODIFIED,
        FAILED
    }

    private var isDownloading = false

    fun download(delegate: Delegate) {
        // A second call while a download is in flight is ignored, so its delegate is never called
        // back.
        if (isDownloading) {
            return
        }

        val etag = delegate.etag
        download.setRequestHeader("If-None-Match", etag)
        // Resuming is disabled because a partial body appended to old content would not match the
        // new etag.
        download.setCanTryResume(false)
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, completed: Boolean, e: Exception?) {
                // Cleared before the delegate runs so the delegate may start another download from
                // its callback.
                isDownloading = false
                val result = result(download, completed)
                if (result == Result.SUCCESS) {
                    // The stored etag changes only on success; a 304 or failure keeps the previous
                    // one.
                    delegate.etag = download.etag
                }
                if (result == Result.FAILED) {
                    e?.also {
                        Log.error(it)
                    } ?: Log.error(Exception("Unknown error in download. HTTP status code: " + download.httpStatusCode))
                }
                delegate.onDownloadCompleted(download, result)
            }
        })
        isDownloading = true
        downloadQueue.queueDownload(download)
    }

    companion object {
        fun result(download: URLDownload, completed: Boolean): Result {
            val isOk = download.httpStatusCode == 200
            val isPartial = download.httpStatusCode == 206
            val isNotModified = download.httpStatusCode == 304

            return when {
                // A 200 or 206 counts only when the download completed; 304 is accepted regardless
                // of the completed flag. For example, status 200 with completed false is FAILED.
                completed && (isOk || isPartial) -> Result.SUCCESS
                isNotModified -> Result.NOT_MODIFIED
                else -> Result.FAILED
            }
        }
    }
}
