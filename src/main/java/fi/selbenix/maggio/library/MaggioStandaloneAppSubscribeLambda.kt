/*
 * Routes an emitter to one of the app's Single sources, chosen by classId, and relays that
 * source's result.
 */
package fi.selbenix.maggio.library

import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleEmitter
import fi.selbenix.rxjava.SingleOnSubscribe

// Routes a subscription to one of the app's single sources, selected by classId.
internal class MaggioStandaloneAppSubscribeLambda
    constructor(val app: MaggioStandaloneApp, val classId: Int) : SingleOnSubscribe<Any> {
    override fun subscribe(emitter: SingleEmitter<Any>) {
        // Any classId other than 0, 1 or 2 falls through to loading issues.
        when (classId) {
            0 -> app.configureNewsCronetEngine().forwardTo(emitter)
            1 -> app.downloadAssetPackIfNeeded().forwardTo(emitter)
            2 -> app.getUserToken().forwardTo(emitter)
            else -> app.loadIssues().forwardTo(emitter)
        }
    }
}

/**
 * Relays the source's success or error, widened to Any.
 */
private fun <T : Any> Single<T>.forwardTo(emitter: SingleEmitter<Any>) {
    subscribe({ emitter.onSuccess(it) }, { emitter.onError(it) })
}
