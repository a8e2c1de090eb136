/*
 * Tracks sign-in state by following the token stream of the entitlements provider and telling
 * registered listeners when a token appears, disappears or carries different entitlements. Each
 * emitted token is judged against the last one seen, which starts as the token gateway's token at
 * construction. The subscription is made once in init, and its disposable is not kept.
 */
package fi.selbenix.maggio.library.login

import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.entitlements.JWT
import fi.selbenix.maggio.library.entitlements.TokenGateway

class LoginStateProvider {
    private val loginStateListeners: MutableSet<Listener> = mutableSetOf()
    /**
     * Declared above init so it is already seeded when init subscribes; property initializers and
     * init blocks run in declaration order.
     */
    private var previousToken: String? = getTokenGateway()?.getToken()

    init {
        val user = Provider.entitlementsProvider.single.toObservable()
                .flatMap { it.value?.jwtObservable ?: throw Exception("no provider available") }
        // Each emission carries the token as a nullable value, and null means no one is signed in.
        val distSubscription = user.subscribeBy { checkUpdatedToken(it.value) }
        distSubscription.ignoreDisposable()
    }

    /**
     * Compares against the stored token. For example, stored null and new "abc" gives LOGGED_IN,
     * and the reverse gives LOGGED_OUT. Two nulls match no branch and do nothing.
     */
    private fun checkUpdatedToken(updatedToken: String?) {
        val storedToken = previousToken
        when {
            updatedToken == null && storedToken != null -> {
                previousToken = null
                notifyListeners(LoginState.LOGGED_OUT)
            }
            updatedToken != null && storedToken == null -> {
                previousToken = updatedToken
                notifyListeners(LoginState.LOGGED_IN)
            }
            // When a token is simply reissued with the same entitlements, only the stored token is
            // updated and no one is notified.
            updatedToken != null && storedToken != null -> {
                previousToken = updatedToken
                val newEntitlements = JWT(updatedToken).entitlements
                val previousEntitlements = JWT(storedToken).entitlements
                if (newEntitlements != previousEntitlements) {
                    notifyListeners(LoginState.ENTITLEMENTS_CHANGED)
                }
            }
        }
    }

    private fun notifyListeners(state: LoginState) {
        for (listener in loginStateListeners) {
            listener.onUserLoggedInStatusChanged(state)
        }
    }

    fun addLoginStateListener(listener: Listener) {
        loginStateListeners.add(listener)
    }

    fun removeLoginStateListener(listener: Listener) {
        loginStateListeners.remove(listener)
    }

    private fun getTokenGateway(): TokenGateway? {
        return Provider.tokenGateway.get()
    }

    /**
     * Reads the gateway again on every call, so it can differ from the last token seen on the
     * stream.
     */
    fun getCurrentToken(): String? {
        return getTokenGateway()?.getToken()
    }

    interface Listener {
        fun onUserLoggedInStatusChanged(state: LoginState)
    }

    enum class LoginState {
        LOGGED_IN, LOGGED_OUT, ENTITLEMENTS_CHANGED
    }
}
