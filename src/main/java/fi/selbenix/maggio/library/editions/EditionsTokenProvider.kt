/*
 * Supplies JWT tokens to the editions library and turns missing-token and missing-entitlement
 * requests into sign-in or paywall prompts. configure must run first: it keeps the scope and
 * starts collectors that pass each RequestCompletable from the login and purchase flows to the
 * NavigationCoordinator. token() publishes a RequestCompletable on the matching flow and calls
 * completion with entitlementsProvider.jwt whenever that request's completedFlow emits. Until
 * configure has run, token() answers at once with the stored jwt.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.EditionProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.ui.NavigationCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class EditionsTokenProvider(
    internal val entitlementsProvider: EntitlementsProvider
) : TokenProvider {

    /**
     * While null, every request is built with a null edition.
     */
    var editionProvider: EditionProvider? = null
    /**
     * Null until configure runs, and token() treats null as not configured.
     */
    private var scope: CoroutineScope? = null
    /**
     * It has no replay or buffer, so an error emitted while nobody collects errorFlow is dropped.
     */
    private val mutableErrorFlow: MutableSharedFlow<String> = MutableSharedFlow<String>()
    val errorFlow: SharedFlow<String> = mutableErrorFlow.asSharedFlow()

    private val mutableLoginRequestFlow: MutableSharedFlow<RequestCompletable> =
        MutableSharedFlow<RequestCompletable>()
    val loginRequestFlow: SharedFlow<RequestCompletable> = mutableLoginRequestFlow.asSharedFlow()
    private val mutablePurchaseRequestFlow: MutableSharedFlow<RequestCompletable> =
        MutableSharedFlow<RequestCompletable>()
    val purchaseRequestFlow: SharedFlow<RequestCompletable> =
        mutablePurchaseRequestFlow.asSharedFlow()

    /**
     * Each call starts another pair of collectors, and while an earlier scope stays active its
     * collectors also receive every request.
     */
    @JvmName("configure")
    internal fun configure(scope: CoroutineScope, navigationCoordinator: NavigationCoordinator) {
        this.scope = scope
        loginRequestFlow
            .onEach {
                navigationCoordinator.showModalSignInView(
                    edition = it.edition,
                    params = mapOf(),
                    requestCompletable = it
                )
            }
            .launchIn(scope)

        purchaseRequestFlow
            .onEach {
                navigationCoordinator.showPaywallViewIfNeeded(
                    edition = it.edition,
                    params = mapOf(),
                    requestCompletable = it
                )
            }
            .launchIn(scope)

        errorFlow.onEach {
        }
    }

    override fun token(
        reason: TokenProvider.RequestReason,
        trigger: TokenProvider.TokenRequestTrigger,
        completion: (String?) -> Unit
    ) {
        val scope = this.scope
        if (scope == null) {
            completion(entitlementsProvider.jwt)
            return
        }
        when (reason) {
            is TokenProvider.RequestReason.NoToken -> {
                reason.apply {
                    // When a token is already held, the stored jwt is returned without prompting.
                    if (hasToken) {
                        completion(entitlementsProvider.jwt)
                        return
                    }
                    scope.launch {
                        val completable = RequestCompletable(
                            edition = getEditionForUuid(
                                contentId,
                                editionProvider
                            ),
                            scope = scope
                        )
                        // The jwt is read again on each emission, so completion gets whatever the
                        // sign-in stored, and the collector is launched before the request is
                        // published.
                        completable.completedFlow
                            .onEach {
                                completion(entitlementsProvider.jwt)
                            }
                            .launchIn(scope)
                            .also {
                                // With no buffer, emit suspends until the collector from configure
                                // has taken the request.
                                mutableLoginRequestFlow.emit(completable)
                            }
                    }
                }
            }
            is TokenProvider.RequestReason.NoAccess -> {
                scope.launch {
                    // A non-null refreshed token is returned at once, while null publishes an
                    // error and completes with null.
                    entitlementsProvider.forceRefreshEntitlements()?.let {
                        completion(it)
                        return@launch
                    }
                    mutableErrorFlow.emit("No access")
                    completion(null)
                }
            }

            is TokenProvider.RequestReason.NoEntitlements -> {
                reason.apply {
                    scope.launch {
                        // This matches the no-token case, but the request goes to the purchase
                        // flow, so the paywall is shown instead of sign-in.
                        val completable = RequestCompletable(
                            edition = getEditionForUuid(contentId, editionProvider),
                            scope = scope
                        )
                        completable.completedFlow
                            .onEach {
                                completion(entitlementsProvider.jwt)
                            }
                            .launchIn(scope)
                            .also {
                                mutablePurchaseRequestFlow.emit(completable)
                            }
                    }
                }
            }
        }

    }

    override val hasToken: Boolean
        get() = entitlementsProvider.jwt != null
}
