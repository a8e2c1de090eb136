package fi.selbenix.common

import fi.selbenix.common.shared.TokenProvider

/**
 * Wraps a TokenProvider and make sure its completion callback
 * is run from the UI thread.
 */
class UiThreadTokenProvider(
    private val tokenProvider: TokenProvider
) : TokenProvider {
    /**
     * The wrapped provider may complete on any thread; only the callback is hopped, the request
     * itself runs where it was called.
     */
    override fun token(reason: TokenProvider.RequestReason, trigger: TokenProvider.TokenRequestTrigger, completion: StringResultBlock) {
        tokenProvider.token(reason, trigger) {
            UiThreadExecutor.execute { completion(it) }
        }
    }

    override val hasToken: Boolean
        get() = tokenProvider.hasToken
}
