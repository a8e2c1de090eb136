/*
 * Adapts a TokenProvider into a JwtProvider for edition downloads: each request passes a reason
 * and the EDITION_DOWNLOAD trigger, and the returned token is stored in jwt. Every later
 * assignment to jwt, null included, is published to observers wrapped in Optional.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Optional
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.shared.TokenProvider.RequestReason
import fi.selbenix.common.shared.TokenProvider.TokenRequestTrigger
import fi.selbenix.editions.internal.entitlements.JwtProvider
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject
import java.util.UUID
import kotlin.properties.Delegates

class JwtTokenProvider(private val tokenProvider: TokenProvider) : JwtProvider {
    /**
     * This request and the one below report nothing back directly; their result reaches callers
     * only through getJwt and the observable.
     */
    override fun jwtDoesNotProvideEntitlements(issueId: UUID?) {
        tokenProvider.token(RequestReason.NoEntitlements(issueId), TokenRequestTrigger.EDITION_DOWNLOAD) {
            jwt = it
        }
    }

    override fun jwtHasExpiredOrIsInvalid() {
        tokenProvider.token(RequestReason.NoAccess, TokenRequestTrigger.EDITION_DOWNLOAD) {
            jwt = it
        }
    }

    override fun provideValidJwt(issueId: UUID?, completion: (String?, JwtProvider.Exception?) -> Unit) {
        tokenProvider.token(
            RequestReason.NoToken(issueId),
            TokenRequestTrigger.EDITION_DOWNLOAD
        ) { token ->
            jwt = token
            // Runs after the assignment, so observers have already received the new token, and no
            // exception is ever passed from here.
            completion(jwt, null)
        }
    }

    /**
     * The private property would otherwise compile to a getJwt accessor that clashes with the
     * overridden getJwt() on the JVM. The initial null is not emitted, and because PublishSubject
     * does not replay, new subscribers see only later tokens.
     */
    @get:JvmName("currentJwt") @set:JvmName("setCurrentJwt")
    private var jwt: String? by Delegates.observable(initialValue = null) { _, _, newValue ->
        jwtPublisher.onNext(Optional(newValue))
    }

    private val jwtPublisher: PublishSubject<Optional<String>> = PublishSubject.create()

    override fun getJwt(): String? = jwt

    override fun getJwtObservable(): Observable<Optional<String>> = jwtPublisher
}
