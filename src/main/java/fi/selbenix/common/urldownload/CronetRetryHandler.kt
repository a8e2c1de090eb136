/*
 * Decides whether and how a Cronet request is started again after a failure or a cookie-setting
 * redirect. Each method returns either a lambda that builds a fresh request through
 * CronetRequestFactory and starts it, or null when no new attempt is made. The handler passes
 * itself into every new request, so retryCount is shared across all attempts of one download.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.Log

import org.chromium.net.CronetException
import org.chromium.net.NetworkException
import org.chromium.net.UrlResponseInfo

internal class CronetRetryHandler(
    private val download: URLDownload,
    private val requestFactory: CronetRequestFactory
) {
    /**
     * A negative configured limit falls back to 3 retries, and zero disables retrying.
     */
    private val maxRetryCount: Int = if (download.getMaxRetryCount() >= 0) {
        download.getMaxRetryCount()
    } else {
        3
    }
    private var retryCount: Int = 0

    fun cookieRedirectRequest(info: UrlResponseInfo?, s: String?): (() -> Unit)? {
        if (s == null) {
            return null
        }

        // Multiple Set-Cookie values are joined with semicolons. With no such header there is
        // nothing to send, so no redirect lambda is returned.
        val cookie =
            info?.allHeaders?.get("Set-Cookie")?.joinToString(separator = ";")
                ?: return null

        download.setRequestHeader("Cookie", cookie)
        return { requestFactory.request(download, this, url = s).start() }
    }

    fun retryRequest(e: CronetException?): (() -> Unit)? {
        if (retryCount < maxRetryCount) {
            retryCount++
            if (e is UnsatisfiableRangeException && download.checkForFullFileInNextRetry()) {
                Log.debug { "Checking if file already exists on disk in full" }
                return { requestFactory.request(download, this, true).start() }
            } else if (e is NetworkException) {
                Log.debug { "Retrying immediately" }
                if (e.immediatelyRetryable()) {
                    return { requestFactory.request(download, this).start() }
                }

                val errorCode = e.errorCode
                // These two errors end retrying at once. Other network errors that are not
                // immediately retryable fall through to the delayed retry below.
                if (errorCode == NetworkException.ERROR_HOSTNAME_NOT_RESOLVED || errorCode == NetworkException.ERROR_INTERNET_DISCONNECTED) {
                    return null
                }
            }

            return {
                // The delay grows with each attempt: a retryCount of 1, 2 or 3 gives 1, 3 or 5
                // seconds. The sleep blocks whichever thread runs the lambda.
                val sec = (retryCount * 2 - 1).toLong()
                Log.debug { "Retrying after $sec seconds." }
                try {
                    Thread.sleep(
                        sec * 1000
                    )
                } catch (th: Throwable) {
                    Log.warn(th)
                }

                requestFactory.request(download, this).start()
            }
        } else {
            return null
        }
    }

    fun isFullFileOnDisk(l: Long): Boolean {
        return (download.checkForFullFileInNextRetry()
                && l == 1L)
    }
}
