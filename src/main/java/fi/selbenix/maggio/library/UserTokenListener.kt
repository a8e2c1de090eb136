/*
 * Bridges the analytics user token download callbacks to a single emitter and logs each outcome to
 * the launch log listener. A received token marks the token step done and completes the emitter. A
 * failure emits an error carrying the user token launch error code.
 */
package fi.selbenix.maggio.library

import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader
import fi.selbenix.common.Log
import fi.selbenix.rxjava.SingleEmitter

internal class UserTokenListener(
    private val app: MaggioStandaloneApp,
    private val emitter: SingleEmitter<String>
) : IAnalyticsUserTokenDownloader.TokenListener {
    override fun onFailedTokenDownload() {
        app.launchLogListener.onLogChanged("Getting user token, failed!")
        Log.error("could not get user token")
        emitter.onError(Exception(LaunchError.USER_TOKEN.code))
    }

    override fun onReceivedToken(userToken: String) {
        app.launchLogListener.onStepCompleted(LaunchCompletedSteps.GET_USER_TOKEN.value)
        app.launchLogListener.onLogChanged("Getting user token, done!")
        emitter.onSuccess(userToken)
    }
}
