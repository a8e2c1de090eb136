/*
 * Turns push token registration and deregistration bodies into JSON POST downloads and queues them
 * on the configured download queue, with the queueing posted to the main looper. When no push
 * notification config is available yet, requests wait in an in-memory list and are re-sent in
 * order by sendDeferredRequests. configure must run before any request reaches
 * queueDownloadOnMainThread, because downloadQueue is lateinit and would throw if read first. Each
 * result is only logged, and a failed send is not queued again.
 */
package fi.selbenix.maggio.library.notifications

import android.os.Handler
import android.os.Looper

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.PushNotificationConfigProviderHolder

import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

import org.json.JSONObject

/**
 * Sends push notification registration/deregistration requests.
 */
internal object NotificationRequestHandler {

    private lateinit var downloadQueue: IUrlDownloadQueue
    private val pushNotificationConfigProvider: IPushNotificationConfigProvider = PushNotificationConfigProviderHolder.pushNotificationConfigProvider
    /**
     * Requests that had no URL when sent; sendDeferredRequests empties this list and re-sends
     * them, and any that still have no URL come back here.
     */
    private val deferredRequests = arrayListOf<Request>()

    data class Request(val requestType: RequestType, val body: JSONObject)

    private fun deferRequestUntilUserProfileUpdate(request: Request) {
        Log.debug("Deferring request: $request")
        deferredRequests.add(request)
    }

    /**
     * Returns null while no push notification config is loaded. Both request types map to the same
     * registrationUrl, so deregistration is told apart only by its body.
     */
    private fun getRequestUrl(type: RequestType) =
        pushNotificationConfigProvider.pushNotificationConfig?.run {
            when (type) {
                RequestType.REGISTER -> registrationUrl
                RequestType.DEREGISTER -> registrationUrl
            }
        }

    private fun queueDownload(request: Request, url: URL) {
        Log.debug("Queueing request: $request")
        // The download is created and queued on the main thread
        Handler(Looper.getMainLooper()).post { queueDownloadOnMainThread(url, request) }
    }

    /**
     * Builds a POST with the request body as UTF-8 JSON and queues it on downloadQueue, so
     * configure must have been called first.
     */
    fun queueDownloadOnMainThread(url: URL, request: Request) {
            val download =
                downloadQueue.urlDownloadFactory.downloadToMemory(url).apply {
                    requestMethod = URLDownload.RequestMethod.POST
                    contentType = "application/json"
                    bytesToUpload = request.body.toString().toByteArray(charset = Charset.forName("UTF-8"))
                    listener = object : URLDownload.Listener() {
                        override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                            val statusCode = download.httpStatusCode
                            // Only 200, 201 and 206 count as success. Any other status, or success
                            // being false, is logged as a failure.
                            if (success && (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_CREATED || statusCode == HttpURLConnection.HTTP_PARTIAL)) {
                                Log.debug("Request sent successfully: $request")
                            } else {
                                Log.debug("Sending request failed: $request")
                            }
                        }
                    }
                }
            downloadQueue.queueDownload(download)
    }

    private fun sendRequest(request: Request) {
        // A null URL means the config isn't available yet, so the request is deferred instead of
        // sent.
        getRequestUrl(request.requestType)?.let { queueDownload(request, it) } ?: deferRequestUntilUserProfileUpdate(request)
    }

    fun configure(downloadQueue: IUrlDownloadQueue) {
        this.downloadQueue = downloadQueue
    }

    fun deregisterToken(body: JSONObject) {
        Log.debug("")
        sendRequest(Request(RequestType.DEREGISTER, body))
    }

    fun registerToken(body: JSONObject) {
        Log.debug("")
        sendRequest(Request(RequestType.REGISTER, body))
    }

    fun sendDeferredRequests() {
        Log.debug("")
        if (deferredRequests.size > 0) {
            Log.debug("Sending deferred requests.")
            // Take the pending requests out first; any that still can't be sent get deferred again
            val requests = ArrayList(deferredRequests)
            deferredRequests.clear()
            for (request in requests) {
                sendRequest(request)
            }
        }
    }

}
