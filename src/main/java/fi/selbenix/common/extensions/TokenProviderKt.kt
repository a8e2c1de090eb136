@file:JvmName("TokenProviderKt")

package fi.selbenix.common.extensions

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Optional
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.shared.TokenProvider.RequestReason
import fi.selbenix.common.shared.TokenProvider.TokenRequestTrigger
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers

/**
 * Asynchronously compute a future token
 *
 * @param reason The purpose of the token.
 * @param trigger The type of trigger that caused this request.
 * @return A single containing the token.
 */
fun TokenProvider.token(
    reason: RequestReason,
    trigger: TokenRequestTrigger
): Single<Optional<String>> {
    // The provider's callback is wrapped so only the first result reaches subscribers; the call
    // runs on the UI executor because subscription is moved there.
    return Single.create<Optional<String>> { emitter ->
        token(reason, trigger) { emitter.onSuccess(Optional(it)) }
    }.subscribeOn(Schedulers.from(ExecutorPool.uiExecutor))
}
