/*
 * Arms main-looper Handler timers that cancel a Cronet UrlRequest when it stalls, and records on
 * URLDownload whether that happened. enableTimeouts starts the connect and call timers. Each
 * response or read callback then clears all three timers and re-arms the read and call timers, so
 * the connect timer only covers the span before the first such event. When any timer fires,
 * timeout cancels the request and drops the handlers, while didComplete only clears pending
 * timers.
 */
package fi.selbenix.common.urldownload

import android.os.Handler
import android.os.Looper

import fi.selbenix.common.Log
import fi.selbenix.common.utils.postDelayed

import org.chromium.net.UrlRequest

internal class CronetRequestTimeoutHandler(private val urlDownload: URLDownload) {

    private var callTimeoutHandler: Handler? = null
    private var connectTimeoutHandler: Handler? = null
    private var readTimeoutHandler: Handler? = null
    private var request: UrlRequest? = null

    init {
        // Each new instance starts with the timeout flag cleared, so a flag left over from an
        // earlier request does not carry over.
        urlDownload.setDidTimeout(false)
    }

    private fun clearTimeouts() {
        connectTimeoutHandler?.removeCallbacksAndMessages(null)
        readTimeoutHandler?.removeCallbacksAndMessages(null)
        callTimeoutHandler?.removeCallbacksAndMessages(null)
    }

    private fun didReceiveData() {
        // Clearing first keeps at most one pending timer per handler. The connect timer is not
        // posted again, so its coverage ends here.
        clearTimeouts()
        val readTimeoutHandler = readTimeoutHandler
        // Handlers are null before enableTimeouts and after timeout, and then nothing is re-armed.
        if (readTimeoutHandler != null) {
            readTimeoutHandler.postDelayed(getReadTimeout()) {
                timeout()
            }
        }
        val callTimeoutHandler = callTimeoutHandler
        if (callTimeoutHandler != null) {
            callTimeoutHandler.postDelayed(getCallTimeout()) {
                timeout()
            }
        }
    }

    private fun timeout() {
        Log.debug { "Request timed out." }
        clearTimeouts()
        // Nulling the handlers stops later read or response callbacks from re-arming timers for a
        // cancelled request.
        connectTimeoutHandler = null
        readTimeoutHandler = null
        callTimeoutHandler = null
        urlDownload.setDidTimeout(true)
        request?.cancel()
        request = null
    }

    fun enableTimeouts(request: UrlRequest) {
        this.request = request
        connectTimeoutHandler = Handler(Looper.getMainLooper())
        readTimeoutHandler = Handler(Looper.getMainLooper())
        val callTimeoutHandler = Handler(Looper.getMainLooper())
        this.callTimeoutHandler = callTimeoutHandler
        connectTimeoutHandler?.let { connectTimeoutHandler ->
            connectTimeoutHandler.postDelayed(getConnectTimeout()) {
                timeout()
            }
        }
        callTimeoutHandler.postDelayed(getCallTimeout()) {
            timeout()
        }
    }

    private fun getCallTimeout(): Long {
        return urlDownload.getCallTimeout().toLong()
    }

    private fun getConnectTimeout(): Long {
        return urlDownload.getConnectTimeout().toLong()
    }

    private fun getReadTimeout(): Long {
        return urlDownload.getReadTimeout().toLong()
    }

    fun didComplete() {
        clearTimeouts()
    }

    fun didRead() {
        didReceiveData()
    }

    fun didReceiveResponse() {
        didReceiveData()
    }

    fun didStartReading() {
        didReceiveData()
    }
}
