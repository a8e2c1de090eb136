/*
 * Decides issue and product access from the entitlement tags inside a stored JWT, and keeps that
 * token current by sending the user's token or purchase receipts to an entitlements endpoint.
 * Every refresh path goes through startNetworkUpdate, and no second fetch starts while
 * currentEntitlementsRefresh is set; later callers park their emitters or JWT callbacks until the
 * running fetch ends. A successful fetch stores the token in tokenGateway, publishes it, notifies
 * listeners, republishes analytics data and answers waiting JWT callbacks. A failed fetch reports
 * the error to listeners and answers those callbacks with null. Expired tokens count as absent and
 * start a refresh when queried.
 */
package fi.selbenix.maggio.library.entitlements

import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.rx.URLDownloadMemoryResponse
import fi.selbenix.common.rx.URLDownloadRequest
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.EntitlementsSource
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.editions.internal.entitlements.JwtProvider
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleEmitter
import fi.selbenix.rxjava.subjects.PublishSubject
import java.util.Date
import java.util.LinkedHashMap
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class EntitlementsProviderImpl(
    private val endpoint: EntitlementsEndpoint,
    private val downloadFactory: UrlAsyncFactory,
    private val tokenGateway: TokenGateway,
    private val purchasedProductsGateway: PurchasedProductsGateway,
    private val gson: Gson,
    private val entitlementsAnalyticsDataStore: EntitlementsAnalyticsDataStore,
    private val allowNetworkUpdate: () -> Boolean
) : EntitlementsProvider {

    /**
     * Non-null exactly while a fetch coroutine runs; it blocks a second fetch and turns missing
     * entitlements into UNKNOWN instead of NO_ACCESS.
     */
    private var currentEntitlementsRefresh: Job? = null
    private val listeners: MutableSet<IssueAccessInformationProvider.Listener> = mutableSetOf()
    /**
     * Completions from provideValidJwt waiting for the next fetch outcome; drained by
     * answerWaitingJwtCallbacks on both success and failure.
     */
    private val waitingJwtCallbacks = mutableListOf<Function2<String?, JwtProvider.Exception?, Unit>>()
    /**
     * Emitters of callers that joined a fetch already in flight; completed when that fetch ends,
     * whatever its outcome.
     */
    private val waitingRefreshEmitters = mutableListOf<SingleEmitter<Unit>>()

    /**
     * Emits the stored token after every update, wrapped in Optional so that a cleared token can
     * be pushed too.
     */
    private val jwtPublisher = PublishSubject.create<Optional<String?>>()
    override fun getJwtObservable(): Observable<Optional<String?>> = jwtPublisher

    /**
     * Receives the String-keyed subset of the stored analytics data after each successful update.
     */
    private val analyticsDataPublisher = PublishSubject.create<Map<String, Any>>()
    val analyticsDataObservable: Observable<Map<String, Any>>
        get() = analyticsDataPublisher

    override fun getIdentifier() = EntitlementsSource.NONE

    /**
     * The token's entitlements carry product tags only, so no token grants everything. Without a
     * token the answer is UNKNOWN while the first fetch runs, else NO_ACCESS.
     */
    override fun accessToEverything(): IssueAccess {
        return if (heldEntitlements() == null) accessWithoutEntitlements() else IssueAccess.NO_ACCESS
    }

    /**
     * HAS_ACCESS only while an unexpired token lists the product tag.
     */
    override fun accessToProduct(productTag: String): IssueAccess {
        val entitlements = heldEntitlements() ?: return accessWithoutEntitlements()
        return if (entitlements.contains(productTag)) IssueAccess.HAS_ACCESS else IssueAccess.NO_ACCESS
    }

    /**
     * Free issues are open to everyone; any other issue needs its product tag in the token.
     */
    override fun accessToIssue(catalogEntry: CatalogEntry): IssueAccess {
        if (catalogEntry.isAvailableFree) {
            return IssueAccess.HAS_ACCESS
        }
        return accessToProduct(catalogEntry.productTag)
    }

    /**
     * The entitlements of the stored token, or null without a token or when it has expired; an
     * expired token starts a refresh.
     */
    private fun heldEntitlements(): List<String>? {
        val jwt = JWT(getJwt() ?: return null)
        val expiryDate = jwt.expiryDate
        if (expiryDate != null && expiryDate.before(Date())) {
            // refreshEntitlements passes ignoreExpiration false, so allowNetworkUpdate may decline
            // this refresh and the token stays expired.
            refreshEntitlements()
            return null
        }
        // A token without an entitlements claim gives an empty list, so every non-free product
        // answers NO_ACCESS rather than UNKNOWN.
        return jwt.entitlements ?: emptyList()
    }

    /**
     * UNKNOWN tells callers to wait for a listener update, because a fetch is still running.
     */
    private fun accessWithoutEntitlements(): IssueAccess =
        if (currentEntitlementsRefresh != null) IssueAccess.UNKNOWN else IssueAccess.NO_ACCESS

    override fun userSignIn() {
        // Sign-in passes ignoreExpiration false, so allowNetworkUpdate can still decline it.
        refreshEntitlementsIgnoringExpiry()
    }

    override fun userSignOut() {
        // Clears the analytics data and the token, then notifies listeners as on a successful
        // update; waiting JWT callbacks get null with an exception.
        forgetOldEntitlements()
    }

    override fun addAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        listeners += listener
    }

    override fun removeAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        listeners -= listener
    }

    /**
     * The token is as the endpoint issued it for the user's credentials, so a refusal asks for no
     * new one.
     */
    override fun jwtDoesNotProvideEntitlements(displayName: UUID?) {}

    override fun jwtHasExpiredOrIsInvalid() {
        refreshEntitlementsIgnoringExpiry()
    }

    /**
     * Answers at once with an unexpired token; otherwise the callback waits for the outcome of a
     * fetch (the running one, or one started here).
     */
    override fun provideValidJwt(onIssue: UUID?, completion: Function2<String?, JwtProvider.Exception?, Unit>) {
        val jwt = getJwt()
        val expiryDate = jwt?.let { JWT(it).expiryDate }
        // A token without an expiry claim counts as valid.
        if (jwt != null && (expiryDate == null || expiryDate.after(Date()))) {
            completion(jwt, null)
            return
        }
        waitingJwtCallbacks.add(completion)
        // Passes true to bypass allowNetworkUpdate. If a fetch is already running, the callback
        // waits for it. Without any credentials, forgetOldEntitlements answers the callback at
        // once with null.
        startNetworkUpdate(true)
    }

    private fun answerWaitingJwtCallbacks(jwt: String?) {
        // The list is copied and cleared before invoking, so a callback that calls provideValidJwt
        // again queues for the next fetch instead of running in this loop.
        val callbacks = waitingJwtCallbacks.toList()
        waitingJwtCallbacks.clear()
        val exception = if (jwt == null) JwtProvider.Exception("could not get token") else null
        callbacks.forEach { it(jwt, exception) }
    }

    override fun refreshEntitlementsIgnoringExpiry(): Boolean {
        return startNetworkUpdate(false)
    }

    private fun updateTokenAndNotifyListeners(token: String?) {
        // The token is stored before listeners run, so their calls to getJwt or the access methods
        // see the new value.
        tokenGateway.token = token
        jwtPublisher.onNext(Optional(tokenGateway.token))
        notifyListenersOfSuccess()
        answerWaitingJwtCallbacks(tokenGateway.token)
    }

    override fun refreshEntitlements(): Boolean {
        return refreshEntitlementsIgnoringExpiry()
    }

    /**
     * Forces a fetch past allowNetworkUpdate and resumes with the stored token once the started or
     * joined fetch completes.
     */
    override suspend fun forceRefreshEntitlements(): String? = suspendCoroutine { continuation ->
        val single = Single.create<Unit> { emitter ->
            startNetworkUpdate(true, emitter)
        }

        single.subscribeBy(
            onSuccess = {
                continuation.resume(getJwt())
            }
        )
    }

    /**
     * Forced refresh for Rx callers. It emits Unit when the started or joined fetch finishes, or
     * at once when there are no credentials.
     */
    fun refreshEntitlementsIgnoringExpiryWithCallback(): Single<Unit> {
        return Single.create<Unit>{ emitter ->
            startNetworkUpdate(true, emitter)
        }
    }

    override fun getJwt(): String? {
        return tokenGateway.token
    }

    private fun forgetOldEntitlements() {
        entitlementsAnalyticsDataStore.setAnalyticsData(null)
        updateTokenAndNotifyListeners(null)
    }

    /**
     * Returns true only when this call starts a new fetch. False means the call was throttled by
     * allowNetworkUpdate, found no credentials, or joined a fetch already in flight. When joining,
     * the passed emitter is completed when the running fetch finishes.
     */
    private fun startNetworkUpdate(ignoreExpiration: Boolean, emitter: SingleEmitter<Unit>? = null): Boolean {
        // Forced calls skip the allowNetworkUpdate throttle; declined calls fall through and
        // return false.
        if (ignoreExpiration || allowNetworkUpdate()) {
            val token = tokenGateway.token
            // Receipts are used only when they are non-empty and the endpoint uses POST, because
            // they travel in the request body.
            val purchasedProducts = purchasedProductsGateway.purchasedProducts?.takeIf { !it.isEmpty() && endpoint.method == URLDownload.RequestMethod.POST }

            // With no token and no usable receipts there is nothing to send, so local state is
            // cleared and the emitter is answered at once.
            if (token == null && purchasedProducts == null) {
                forgetOldEntitlements()
                emitter?.onSuccessIfNotDisposed(Unit)
            } else {
                if (currentEntitlementsRefresh == null) {
                    currentEntitlementsRefresh = Scopes.main.launch {
                        fetchEntitlements(token, purchasedProducts)
                        // The field is cleared before the emitters complete, so a subscriber that
                        // refreshes again starts a new fetch instead of joining this finished one.
                        currentEntitlementsRefresh = null
                        emitter?.onSuccessIfNotDisposed(Unit)
                        // The waiting emitters are copied and cleared before completion, so an
                        // emitter that joins during this loop is kept for a later fetch.
                        val joinedEmitters = waitingRefreshEmitters.toList()
                        waitingRefreshEmitters.clear()
                        joinedEmitters.forEach { it.onSuccessIfNotDisposed(Unit) }
                    }

                    // Only the call that starts the fetch returns true; calls that join it return
                    // false.
                    return true
                } else {
                    emitter?.let { waitingRefreshEmitters.add(it) }
                }
            }
        }

        return false
    }

    private suspend fun fetchEntitlements(token: String?, purchasedProducts: InAppPurchaseDescriptions?) {
        // The token goes in a Bearer header, and the receipts, serialised to JSON, form the body
        // only for POST.
        val request = URLDownloadRequest(
            url = endpoint.url,
            method = endpoint.method,
            headers = mutableMapOf("Content-Type" to "application/json").apply {
                if (token != null) {
                    put("Authorization", "Bearer $token")
                }
            },
            bytesToUpload = purchasedProducts
                ?.takeIf { endpoint.method == URLDownload.RequestMethod.POST }
                ?.jsonRepresentation()
                ?.toByteArray()
        )

        //TODO: Rebuild this so that we check for cancellation.
        val response: URLDownloadMemoryResponse? = kotlin.runCatching {
            // Network exceptions are logged and become a null response, which the else branch
            // below turns into a failure.
            downloadFactory.makeMemory(request)
        }.onFailure { throwable ->
            Log.warn(throwable)
        }.getOrNull()

        // A 200 response parses the body. A 413 response reports the upload size, for example
        // "70000" for a 70000-byte receipt body. Any other code, or no response at all, becomes a
        // failure.
        val parsedResponse = when (response?.statusCode) {
            200 -> {
                try {
                    Result.success(gson.fromJson(response.bytes.toString(Charsets.UTF_8), EntitlementsResponse::class.java))
                } catch (e: Exception) {
                    RichieErrorReporting.INSTANCE.sendErrorReport("Entitlements parsing failed", "Extra info",
                        mapOf(
                            "Response body" to response.bytes.toString(Charsets.UTF_8),
                            "Exception message" to e.message,
                            "Exception class" to e.javaClass.name)
                    )
                    Result.failure(e)
                }
            }
            413 -> {
                // The size is 0 when no body was sent.
                val bodySize = (request.bytesToUpload?.size ?: 0).toString()
                RichieErrorReporting.INSTANCE.sendErrorReport(
                    "Entitlements endpoint responded with 'HTTP 413 Payload Too Large'",
                    "Response",
                    mapOf("Body size" to bodySize)
                )

                Result.failure(Exception("HTTP 413 received"))
            }
            else -> {
                if (response != null) {
                    Result.failure(Exception("Non-200 response: ${response.statusCode}"))
                } else {
                    Result.failure(Exception("Request failed with an exception"))
                }
            }
        }

        // Analytics data is stored before the token update, so notifyListenersOfSuccess
        // republishes the new data.
        parsedResponse.onSuccess {
            entitlementsAnalyticsDataStore.setAnalyticsData(it?.analyticsData)
        }.onFailure {
            Log.warn(it)
            // The cast holds because every failing branch above produces an Exception.
            notifyListenersOfError(it as Exception)
        }

        val newToken = parsedResponse.getOrNull()?.token
        // On failure the previous token stays in place; only a parsed response replaces it.
        if (parsedResponse.isSuccess) {
            updateTokenAndNotifyListeners(newToken)
        }
    }

    private fun notifyListenersOfSuccess() {
        // Listeners are copied so that one can remove itself during its callback without
        // disturbing the iteration.
        val copyOfListeners = listeners.toList()

        copyOfListeners.forEach { listener -> listener.issueAccessInformationProviderDidUpdateAccessInformation(this) }

        // Only entries with String keys are published
        getAnalyticsData()?.let { originalMap ->
            val validMap = LinkedHashMap<String, Any>()
            originalMap.forEach {
                val key = it.key as? String
                val value = it.value

                // For example, {"a": 1, 2: "b"} is published as {"a": 1}.
                if (key != null) {
                    validMap[key] = value as Any
                }
            }

            analyticsDataPublisher.onNext(validMap)
        }
    }

    private fun notifyListenersOfError(exception: Exception) {
        val copyOfListeners = listeners.toList()
        copyOfListeners.forEach { listener -> listener.issueAccessInformationUpdateDidFailWithError(this, exception) }
        // A failure answers every waiting JWT callback with null and an exception.
        answerWaitingJwtCallbacks(null)
    }

    override fun getAnalyticsData(): Map<*, *>? {
        return entitlementsAnalyticsDataStore.getAnalyticsData()
    }

    /**
     * Unlike heldEntitlements, this ignores expiry and starts no refresh, so it can list the tags
     * of an expired token.
     */
    val currentEntitlements: List<String> get() {
        val jwt = getJwt()
        return if (jwt != null) {
            JWT(jwt).entitlements ?: emptyList()
        } else {
            emptyList()
        }
    }
}
