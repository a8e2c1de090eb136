/*
 * Keeps the signed-in user's entitlements from an entitlements worker service, answers issue and
 * product access checks from them, and hands out their JWT. Fetches go through
 * EntitlementsWorkerNetworkGateway with the bearer token and basic auth held by the two gateways.
 * A successful reply replaces the stored entitlements, is written raw to cacheFile so it can be
 * reloaded at construction, and may replace the bearer token. Every assignment to the entitlements
 * field reaches the analytics and alert listeners and the JWT stream. Access listeners and queued
 * JWT callbacks are told when a fetch ends or entitlements are forgotten, and a counter makes only
 * the newest fetch's reply count.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.Helpers
import fi.selbenix.common.Optional
import fi.selbenix.common.appconfig.AlertDescription
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.EntitlementsSource
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.editions.internal.entitlements.JwtProvider
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject
import java.io.File
import java.net.URL
import java.util.UUID
import kotlin.properties.Delegates

class EntitlementsWorkerEntitlementsProvider(
    entitlementsWorkerUrl: URL,
    appdataNetworking: IAppdataNetworking,
    private val bearerTokenGateway: TokenGateway,
    private val basicAuthGateway: BasicAuthGateway,
    private val cacheFile: File
) : EntitlementsProvider {
    /**
     * Each call yields the parsed reply paired with its raw text, which onSuccess destructures.
     */
    private val entitlementsGateway =
        EntitlementsWorkerNetworkGateway(entitlementsWorkerUrl, appdataNetworking)
    private val listeners = mutableListOf<IssueAccessInformationProvider.Listener>()
    private val analyticsListeners = mutableListOf<EntitlementsAnalyticsDataListener>()
    private val alertsListeners = mutableListOf<EntitlementsAlertsListener>()
    /**
     * Runs on every assignment, including null and the load in init. Analytics listeners get the
     * new analytics or null, alert listeners are called only when alerts are present, and the JWT
     * stream emits the new JWT wrapped in Optional, which is empty when entitlements are cleared.
     */
    private var entitlements: ExpiringEntitlements? by Delegates.observable(null) { _, _, newValue ->
        analyticsListeners.forEach { it.analyticsDataUpdated(newValue?.analytics) }
        newValue?.alerts?.let { alerts -> alertsListeners.forEach { it.alertsUpdated(alerts) } }
        jwtPublisher.onNext(Optional(newValue?.jwt))
    }

    /**
     * Generation number of the latest fetch; each fetch takes the next value, and its reply is
     * applied only if no later fetch or sign-out has raised it. E.g. fetch A takes 1 and fetch B
     * takes 2; A's reply then sees 1 ≠ 2 and is dropped, whether it succeeded or failed.
     */
    private var promiseCounter = 0
    /**
     * False from the start of each fetch until that fetch succeeds; jwtHasExpiredOrIsInvalid reads
     * it so that a JWT from the latest successful fetch being reported bad does not start another
     * fetch.
     */
    private var refreshedJwt = false
    private val waitingJwtRequestCallbacks =
        mutableListOf<(jwt: String?, jwtException: JwtProvider.Exception?) -> Unit>()

    private val jwtPublisher = PublishSubject.create<Optional<String>>()
    override fun getJwtObservable(): Observable<Optional<String>> {
        return jwtPublisher
    }

    override fun getIdentifier(): EntitlementsSource {
        return EntitlementsSource.LOGIN
    }

    interface EntitlementsAnalyticsDataListener {
        fun analyticsDataUpdated(analytics: AnalyticsEntitlements?)
    }

    interface EntitlementsAlertsListener {
        fun alertsUpdated(alerts: List<AlertDescription>)
    }

    /**
     * Kotlin runs initializers in declaration order, so the delegate's jwtPublisher and listener
     * lists already exist here; the lists are still empty, so only the stream sees the cached
     * value.
     */
    init {
        loadCachedEntitlements()
    }

    private fun deleteCachedEntitlements() {
        entitlements = null
        // Overwrites the cache file with empty content instead of deleting it.
        cacheEntitlementsData("")
    }

    private fun fetchEntitlements(bearerToken: String?, basicAuth: String?) {
        val currentPromiseCounter: Int = ++promiseCounter
        refreshedJwt = false
        // The stored JWT is sent even when it has expired, along with whichever credentials are
        // non-null.
        entitlementsGateway.entitlements(
            bearerToken,
            entitlements?.jwt,
            basicAuth
        ).subscribeBy(
            onError = { error ->
                if (currentPromiseCounter == promiseCounter) {
                    notifyListenersOfError(error)
                }
            },
            onSuccess = { (response, responseData) ->
                if (currentPromiseCounter == promiseCounter) {
                    refreshedJwt = true
                    entitlements = ExpiringEntitlements.fromResponse(response)
                    // The raw reply text is cached, not the parsed object, so
                    // loadCachedEntitlements parses it again with
                    // EntitlementsWorkerResponse.response.
                    cacheEntitlementsData(responseData)
                    // A token sent back by the server replaces the stored bearer token, which
                    // later fetches then use.
                    response.refreshedToken?.let { token ->
                        bearerTokenGateway.token = token
                    }
                    notifyListenersOfSuccess()
                }
            }
        )
    }

    /**
     * Null both when nothing is stored and when the stored entitlements have expired; getJwt, by
     * contrast, returns the JWT whatever its expiry.
     */
    private val unexpiredJwt: String?
        get() {
            val currentEntitlements = entitlements ?: return null
            return if (currentEntitlements.hasExpired) null else currentEntitlements.jwt
        }

    private fun loadCachedEntitlements() {
        // A missing cache file or data that does not parse leaves entitlements null.
        val data = Helpers.loadStringFromDisk(cacheFile) ?: return
        val response = EntitlementsWorkerResponse.response(data) ?: return
        entitlements = ExpiringEntitlements.fromResponse(response)
    }

    private fun notifyListenersOfError(e: Throwable) {
        // Listeners are called over a copy, so one may add or remove listeners from its callback
        // without disturbing the loop.
        listeners.toList().forEach { it.issueAccessInformationUpdateDidFailWithError(this, e) }
        notifyWaitingJwtRequestingCallbacks(null, JwtProvider.Exception("could not get token"))
    }

    private fun notifyListenersOfSuccess() {
        listeners.toList().forEach { it.issueAccessInformationProviderDidUpdateAccessInformation(this) }
        notifyWaitingJwtRequestingCallbacks(entitlements?.jwt, null)
    }

    private fun notifyWaitingJwtRequestingCallbacks(jwt: String?, jwtException: JwtProvider.Exception?) {
        // Every waiting callback is called exactly once and then dropped, whether the result is a
        // JWT or an error; one that asks again while it is called waits for the next answer.
        val callbacks = waitingJwtRequestCallbacks.toList()
        waitingJwtRequestCallbacks.clear()
        callbacks.forEach { callback ->
            callback(jwt, jwtException)
        }
    }

    /**
     * Returns whether a fetch was started: expired entitlements always fetch, none stored fetch
     * only with withMissing, and force fetches regardless. E.g. nothing stored with withMissing
     * false, as in accessToEverything, gives false with no network call.
     */
    private fun refreshEntitlementsIfExpired(withMissing: Boolean = false, force: Boolean = false): Boolean {
        val currentEntitlements = entitlements
        val expired = currentEntitlements?.hasExpired == true
        val missingAndLookingForThem = currentEntitlements == null && withMissing

        return if (expired || missingAndLookingForThem || force) startNetworkUpdate() else false
    }

    private fun startNetworkUpdate(): Boolean {
        val bearerToken = bearerTokenGateway.token
        val basicAuth = basicAuthGateway.basicAuth

        // With neither credential no fetch can be made; forgetting notifies access listeners and
        // answers waiting JWT callbacks with no JWT and no error.
        return if (bearerToken == null && basicAuth == null) {
            forgetOldEntitlements()
            false
        } else {
            fetchEntitlements(bearerToken, basicAuth)
            true
        }
    }

    override suspend fun forceRefreshEntitlements(): String? {
        // Intentionally empty for this provider
        return null
    }

    /**
     * With force set this always reaches startNetworkUpdate, so its result equals
     * refreshEntitlementsIgnoringExpiry.
     */
    fun forceRefreshOfEntitlements(): Boolean {
        return refreshEntitlementsIfExpired(withMissing = true, force = true)
    }

    override fun accessToEverything(): IssueAccess {
        // Expired entitlements start a fetch, but the answer comes at once from the stored ones;
        // missing ones give NO_ACCESS, and listeners learn of any fetch result later.
        refreshEntitlementsIfExpired(withMissing = false)
        return if (entitlements?.entitlements?.accessToEverything == true) IssueAccess.HAS_ACCESS else IssueAccess.NO_ACCESS
    }

    override fun accessToIssue(catalogEntry: CatalogEntry): IssueAccess {
        // catalogEntry is not consulted; every issue gets the all-access answer.
        return accessToEverything()
    }

    override fun accessToProduct(productTag: String): IssueAccess {
        refreshEntitlementsIfExpired(withMissing = false)
        // A tag listed in accessToProducts gives HAS_ACCESS; any other tag falls back to the
        // all-access check.
        return if (entitlements?.entitlements?.accessToProducts?.contains(productTag) == true)
            IssueAccess.HAS_ACCESS
        else
            accessToEverything()
    }

    override fun addAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        // Duplicates are skipped by equality, so each listener is notified once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun addAnalyticsDataListener(listener: EntitlementsAnalyticsDataListener) {
        if (!analyticsListeners.contains(listener)) {
            analyticsListeners.add(listener)
        }
    }

    fun addAlertsListener(listener: EntitlementsAlertsListener) {
        if (!alertsListeners.contains(listener)) {
            alertsListeners.add(listener)
        }
    }

    fun forgetOldEntitlements() {
        // Does nothing when nothing is stored, so repeated calls notify listeners at most once.
        if (entitlements != null) {
            deleteCachedEntitlements()
            notifyListenersOfSuccess()
        }
    }

    override fun getAnalyticsData() = entitlements?.analyticsData

    @Suppress("DEPRECATION")
    fun getLegacyAnalyticsData(): AnalyticsEntitlements? {
        return entitlements?.analytics
    }

    override fun getJwt(): String? {
        return entitlements?.jwt
    }

    override fun jwtDoesNotProvideEntitlements(uuid: UUID?) {}

    override fun jwtHasExpiredOrIsInvalid() {
        // While a fetch is running refreshedJwt is false, so a report then starts a new fetch that
        // supersedes it.
        if (!refreshedJwt) {
            startNetworkUpdate()
        }
    }

    override fun provideValidJwt(
        uuid: UUID?,
        completion: (jwtString: String?, jwtException: JwtProvider.Exception?) -> Unit
    ) {
        // The completion is queued before the check so the same notify call answers it together
        // with any callbacks already waiting; with an unexpired JWT all of them get it at once,
        // otherwise they wait for the fetch.
        waitingJwtRequestCallbacks.add(completion)

        val currentJwt = unexpiredJwt

        if (currentJwt != null) {
            notifyWaitingJwtRequestingCallbacks(currentJwt, null)
        } else if (!startNetworkUpdate()) {
            notifyWaitingJwtRequestingCallbacks(null, JwtProvider.Exception("could not start update"))
        }
    }

    override fun refreshEntitlements(): Boolean {
        // Unlike the access checks, this also fetches when nothing is stored; it returns false
        // when the stored entitlements are still unexpired.
        return refreshEntitlementsIfExpired(withMissing = true, force = false)
    }

    override fun refreshEntitlementsIgnoringExpiry(): Boolean {
        return startNetworkUpdate()
    }

    override fun removeAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        listeners.remove(listener)
    }

    fun removeAnalyticsDataListener(listener: EntitlementsAnalyticsDataListener) {
        analyticsListeners.remove(listener)
    }

    fun removeAlertsListener(listener: EntitlementsAlertsListener) {
        alertsListeners.remove(listener)
    }

    override fun userSignIn() {
        refreshEntitlementsIgnoringExpiry()
    }

    override fun userSignOut() {
        // The bearer token is cleared first so the following fetch does not run with the
        // signed-out user's token; a fetch still running for that user is superseded, so its
        // reply brings back neither the entitlements nor the token.
        clear()
        promiseCounter++
        forgetOldEntitlements()
        // With the bearer token cleared this fetches with basic auth alone; without basic auth no
        // fetch starts and it returns false, the entitlements being already gone.
        refreshEntitlementsIgnoringExpiry()
    }

    private fun cacheEntitlementsData(data: String) {
        Helpers.saveStringToDisk(cacheFile, data)
    }

    private fun clear() {
        // Only the bearer token is cleared; basic auth stays in its gateway.
        bearerTokenGateway.token = null
    }

    fun areEntitlementsUseless(): Boolean {
        // True only when entitlements are stored but jwt is null or blank; false when nothing is
        // stored.
        return entitlements != null && jwt.isNullOrBlank()
    }
}
