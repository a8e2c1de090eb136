/*
 * Fetches the app configuration from the distribution service and passes a successful body and its
 * ETag to AppConfigUpdate. syncAppConfig wraps the request in start and end sync broadcasts and
 * runs onAppSyncCompletedCallback after a handled response. updateAppconfig has no broadcasts and
 * reports a Boolean to its caller; suspendedSyncAppConfig wraps it for coroutines. Both paths
 * build the request from appId, the build and client versions and the device_type string resource.
 * Each request stays in currentRequests from when it is issued until its finish callback removes
 * it, so cancelUpdates can reach any request still outstanding.
 */
package fi.selbenix.maggio.library.service

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.internal.io.DistributionServiceHelper
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.service.SyncBroadcaster
import fi.selbenix.maggio.library.Librarian
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.AppConfigUpdate
import fi.selbenix.maggio.library.standalone.R
import java.net.HttpURLConnection
import java.nio.charset.Charset
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class AppConfigUpdater(
    private val context: Context,
    private val appId: String,
    private val distributionServiceProvider: DistributionServiceProvider,
    private val userProfile: UserProfile,
    private val onAppSyncCompletedCallback: () -> Unit,
    private val syncBroadcaster: SyncBroadcaster,
    private val appConfigUpdate: AppConfigUpdate
) {

    /**
     * Holds requests returned by performGetAppConfigRequest; each is removed by its own finish
     * callback or all at once by cancelUpdates.
     */
    private val currentRequests: MutableSet<Cancelable> = hashSetOf()

    /**
     * Turns a finished download into a Boolean. A 200 with a non-empty body goes to setAppConfig,
     * whose result becomes completion's. A 304 counts as success with nothing stored. Any other
     * code, including a 200 with an empty body, yields false.
     */
    private fun onSyncAppConfigRequestCompleted(
        request: URLDownload,
        completion: (Boolean) -> Unit
    ) {
        val responseCode = request.httpStatusCode

        if (responseCode == HttpURLConnection.HTTP_OK &&
            request.downloadedBytes.isNotEmpty()
        ) {
            // The body is decoded as UTF-8, and the response's ETag header is handed to
            // setAppConfig together with it.
            val body = String(request.downloadedBytes, Charset.forName("UTF-8"))
            val newETag = request.getResponseHeader("ETag")

            appConfigUpdate.setAppConfig(body, newETag) { result ->
                completion(result)
            }
        } else if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            Log.info("appconfig not modified")
            completion.invoke(true)
        } else {
            Log.warn("unexpected status code from appconfig: $responseCode")
            completion.invoke(false)
        }
    }

    /**
     * After the clear, a later finish callback's remove finds nothing to remove.
     */
    fun cancelUpdates() {
        currentRequests.forEach { it.cancel() }
        currentRequests.clear()
    }

    /**
     * Resumes once updateAppconfig reports, whatever the Boolean is; if that callback is never
     * invoked, the coroutine stays suspended.
     */
    suspend fun suspendedSyncAppConfig() {
        suspendCoroutine<Unit> { continuation ->
            updateAppconfig {
                continuation.resume(Unit)
            }
        }
    }

    fun syncAppConfig() {
        // Start is broadcast before the request is built, and every branch of the callback below
        // broadcasts a matching end.
        syncBroadcaster.broadcastStartSync(SyncBroadcaster.SYNC_TYPE_APP_CONFIG)

        // The stored appConfigETag is given to the service created for this one request.
        val distributionService = distributionServiceProvider.newPublicService(userProfile.appConfigETag)
        val appId = appId
        val buildVersion = Librarian.getBuildVersion(context)
        val clientVersion = Librarian.getClientVersion(context)
        val deviceType = context.resources.getString(R.string.device_type)

        Log.debug("appId: $appId, buildVersion: $buildVersion, clientVersion: $clientVersion, deviceType: $deviceType")

        val callback = object : DistributionServiceHelper.DistributionServiceCallback {
            override fun onRequestFinished(request: URLDownload, success: Boolean, result: Exception?) {
                // Removed first, so a finished request leaves the set whatever the outcome.
                currentRequests.remove(request)
                if (success && !request.isCanceled) {
                    // For example, a 304 broadcasts end with true and then runs
                    // onAppSyncCompletedCallback, and a 500 broadcasts false but still runs it.
                    onSyncAppConfigRequestCompleted(request) { success ->
                        syncBroadcaster.broadcastEndSync(SyncBroadcaster.SYNC_TYPE_APP_CONFIG, success, request.httpStatusCode)
                        onAppSyncCompletedCallback.invoke()
                    }
                } else {
                    // A failed or canceled request broadcasts end with false and skips
                    // onAppSyncCompletedCallback.
                    syncBroadcaster.broadcastEndSync(SyncBroadcaster.SYNC_TYPE_APP_CONFIG, false, request.httpStatusCode)
                }
            }
        }

        val request = distributionService.performGetAppConfigRequest(
            appId,
            clientVersion,
            buildVersion,
            deviceType,
            callback
        )

        // Tracked only after the call returns, so cancelUpdates can cancel it from then on.
        currentRequests.add(request)
    }

    /**
     * Issues the same request as syncAppConfig, but with no broadcasts; the outcome goes to
     * callback.
     */
    fun updateAppconfig(callback: (Boolean) -> Unit) {

        val distributionService = distributionServiceProvider.newPublicService(userProfile.appConfigETag)
        val appId = appId
        val buildVersion = Librarian.getBuildVersion(context)
        val clientVersion = Librarian.getClientVersion(context)
        val deviceType = context.resources.getString(R.string.device_type)
        val callback = distributionServiceCallbackWithUpdateCallback(
            callback = callback
        )

        val request = distributionService.performGetAppConfigRequest(
            appId,
            clientVersion,
            buildVersion,
            deviceType,
            callback
        )

        currentRequests.add(request)
    }

    /**
     * Only a successful, uncanceled 200 with a non-empty body reaches setAppConfig, which then
     * supplies callback's result. Every other case calls callback(false), including a 304, unlike
     * onSyncAppConfigRequestCompleted.
     */
    private fun distributionServiceCallbackWithUpdateCallback(
        callback: (Boolean) -> Unit
    ): DistributionServiceHelper.DistributionServiceCallback {
        return object : DistributionServiceHelper.DistributionServiceCallback {
            override fun onRequestFinished(request: URLDownload, success: Boolean, result: Exception?) {
                currentRequests.remove(request)
                val responseCode = request.httpStatusCode
                if (success && !request.isCanceled) {
                    if (responseCode == HttpURLConnection.HTTP_OK &&
                        request.downloadedBytes.isNotEmpty()
                    ) {
                        val body = String(request.downloadedBytes, Charset.forName("UTF-8"))
                        val newETag = request.getResponseHeader("ETag")
                        appConfigUpdate.setAppConfig(body, newETag, callback)
                        // Returning here keeps the fall-through callback(false) from sending a
                        // second report.
                        return
                    }
                }

                callback.invoke(false)
            }
        }
    }
}
