/*
 * Reports a launch failure with the error's message, or the unknown-error code when it has none.
 * It then schedules continueLaunch again after 5000 ms on the retry handler.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.Log

internal class ContinueLaunchErrorHandler(private val app: MaggioStandaloneApp) : Function1<Throwable, Unit> {
    override fun invoke(it: Throwable) {
        Log.error("Could not get everything required for launch, retrying")
        app.appLaunchListener?.onAppInitializationFailed(it.message ?: LaunchError.UNKNOWN.code)
        // Retry on error
        app.assetPackDownloadRetryHandler.postDelayed({ app.continueLaunch() }, 5000)
    }
}
