/*
 * Keeps the current login-based authorization and answers access questions about issues and
 * products from its entitlements. At construction a cached response is read from disk on the
 * background executor and applied on the main-thread executor. Each network update through the
 * gateway is numbered, and only the latest one's result is applied. A success is applied, written
 * raw to the cache file and reported to listeners and to queued authorizationBlob callbacks.
 * Depending on the error kind and whether authentication was tried, a failure may sign out, reset
 * product access or inform the JWT provider before the same parties are notified.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.model.ProductAccessInformation
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider
import java.io.File
import java.net.URL
import java.util.concurrent.Executor

class DistEntitlementsProvider internal constructor(
    private val httpAuthorizationProvider: () -> String?,
    private val maggioTokenProvider: () -> String?,
    private val onClearAuthorization: (() -> Unit)?,
    private val onTokenAuthorizationReceived: ((String) -> Unit)?,
    issuesAuthorizationUrl: URL,
    appdataNetworking: IAppdataNetworking,
    internal val jwtProvider: JwtProvider?,
    private val responseProcessor: DistAuthorizationResponseProcessor,
    private val cacheFile: File,
    private val mainThreadExecutor: Executor,
    private val backgroundExecutor: Executor,
) : IssueAccessInformationProvider, AuthorizationBlobProvider, IssueAccessInformationProvider.Listener {
    /**
     * Null until a cached or network response is applied, and set back to null on sign-out; every
     * access query answers UNKNOWN while it is null.
     */
    private var authorization: DistAuthorization? = null
    private val entitlementsGateway: DistNetworkGateway
    private val listeners: MutableList<IssueAccessInformationProvider.Listener>
    private val productAccessInformationProvider = ProductAccessInformationProvider
    /**
     * Completions of authorizationBlob calls made while no valid authorization existed; each is
     * invoked once and then dropped.
     */
    private val waitingAuthorizationBlobCallbacks: MutableList<(String?, Throwable?) -> Unit>
    /**
     * Example: if requests 1 and 2 are both in flight, request 1 sees 1 != 2 when it finishes and
     * its result is ignored.
     */
    internal var promiseCounter = 0

    init {
        entitlementsGateway = DistNetworkGateway(httpAuthorizationProvider, maggioTokenProvider, issuesAuthorizationUrl, appdataNetworking, jwtProvider, mainThreadExecutor, backgroundExecutor)
        listeners = mutableListOf()
        waitingAuthorizationBlobCallbacks = mutableListOf()

        loadCachedAuthorization()
    }

    private fun loadCachedAuthorization() {
        backgroundExecutor.execute {
            val data = Helpers.loadStringFromDisk(cacheFile)
            // A null read skips parsing, and a null parse result leaves nothing to apply.
            val response = data?.let { DistAuthorizationResponseParser.parseResponse(data) }
            if (response != null) {
                mainThreadExecutor.execute {
                    // A network response that arrived meanwhile wins over the cached one
                    if (authorization == null) {
                        handleResponse(response, null)
                        notifyWaitingAuthorizationBlobCallbacks(authorization?.blob, null)
                    }
                }
            }
        }
    }

    private fun cacheEntitlementsData(data: String) {
        backgroundExecutor.execute {
            Helpers.saveStringToDisk(cacheFile, data)
        }
    }

    private fun deleteCachedEntitlements() {
        // The file is overwritten with an empty string rather than deleted.
        authorization = null
        cacheEntitlementsData("")
    }

    //region -- Listener

    override fun addAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        // Duplicate adds are ignored, so a listener is notified once per update.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    override fun removeAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        listeners.remove(listener)
    }

    override fun getIdentifier(): EntitlementsSource = EntitlementsSource.LOGIN

    //endregion

    //region -- AuthorizationBlobProvider

    override fun authorizationBlob(completion: (String?, Throwable?) -> Unit) {
        val authorization = authorization
        // An expired authorization counts as missing: the completion is queued and answered when
        // the started update succeeds or fails.
        if (authorization == null || authorization.hasExpired) {
            waitingAuthorizationBlobCallbacks.add(completion)
            startNetworkUpdate()
        } else {
            completion(authorization.blob, null)
        }
    }

    //endregion

    //region -- Public API

    fun onSignOut() {
        // Local state is cleared first, so access queries return UNKNOWN until the new update is
        // applied.
        signOut()
        startNetworkUpdate()
    }

    fun refreshEntitlements() {
        val authorization = authorization
        // Unlike forceRefreshOfEntitlements, this does nothing while a valid authorization is
        // held.
        if (authorization == null ||  authorization.hasExpired) {
            startNetworkUpdate()
        }
    }

    fun refreshEntitlements(purchaseDetails: String) {
        // The purchase details are handed to the gateway for this request only.
        startNetworkUpdate(purchaseDetails)
    }

    fun forceRefreshOfEntitlements() {
        startNetworkUpdate()
    }

    fun refreshEntitlementsIgnoringExpiry() {
        startNetworkUpdate()
    }

    //endregion

    //region -- IssueAccessInformationProvider.Listener
    override fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider) {
        // An update from a provider this one listens to triggers an unconditional refresh here.
        forceRefreshOfEntitlements()
    }

    override fun issueAccessInformationUpdateDidFailWithError(issueAccessInformationProvider: IssueAccessInformationProvider, e: Throwable) {
    }
    //endregion

    //region -- Entitlements Access

    override fun accessToEverything(): IssueAccess {
        val authorization = authorization
        if (authorization == null) {
            return IssueAccess.UNKNOWN
        }

        return if (authorization.entitlements.accessToEverything) { IssueAccess.HAS_ACCESS } else { IssueAccess.NO_ACCESS }
    }

    override fun accessToIssue(catalogEntry: CatalogEntry): IssueAccess {
        val authorization = authorization
        if (authorization == null) {
            return IssueAccess.UNKNOWN
        }

        // Free entries grant access before any entitlement is checked, and an entitlement to
        // everything grants access before the per-entry check.
        if (catalogEntry.isAvailableFree) {
            return IssueAccess.HAS_ACCESS
        }

        if (authorization.entitlements.accessToEverything) {
            return IssueAccess.HAS_ACCESS
        }

        if (authorization.entitlements.hasAccessToCatalogEntry(catalogEntry)) {
            return IssueAccess.HAS_ACCESS
        }

        return IssueAccess.NO_ACCESS
    }

    override fun accessToProduct(productTag: String): IssueAccess {
        val authorization = authorization
        if (authorization == null) {
            return IssueAccess.UNKNOWN
        }

        // Access to a product requires access to all of it; partial access answers NO_ACCESS.
        if (authorization.entitlements.hasAccessToAllOfProduct(productTag)) {
            return IssueAccess.HAS_ACCESS
        }

        return IssueAccess.NO_ACCESS
    }

    //endregion

    internal fun signOut() {
        // Order: external authorization is cleared, product access information is reset, then the
        // in-memory authorization and the cache file are cleared.
        onClearAuthorization?.invoke()
        resetProductAccessInformation()
        deleteCachedEntitlements()
    }

    //region -- Internal Dist

    internal fun handleResponse(response: DistAuthorizationResponse, tryAuthentication: Boolean?) {
        // The authorization is stored before processing, so on BAD_CREDENTIALS it is set and then
        // cleared again by signOut.
        this.authorization = response.authorization

        val result = responseProcessor.processResponse(response, tryAuthentication)
        when (result) {
            // The bearer token is forwarded only on OK and only when it is non-blank.
            DistAuthorizationResponseProcessor.Result.OK -> response.maggioBearerToken?.let{ if (it.isNotBlank()) onTokenAuthorizationReceived?.invoke(it) }
            DistAuthorizationResponseProcessor.Result.BAD_CREDENTIALS -> signOut()
            else -> Log.warn { "Could not handle result: $result" }
        }
    }

    internal fun resetProductAccessInformation() {
        productAccessInformationProvider.setProductAccessInformation(null as ProductAccessInformation?)
    }

    internal fun notifyListenersOfSuccess() {
        // Iterating a copy lets a listener add or remove listeners during notification.
        listeners.toList().forEach {
            it.issueAccessInformationProviderDidUpdateAccessInformation(this)
        }

        // Queued blob callbacks receive the new blob, which may be null if the response carried no
        // authorization.
        notifyWaitingAuthorizationBlobCallbacks(authorization?.blob, null)
    }

    internal fun notifyListenersOfError(error: Throwable) {
        listeners.toList().forEach {
            it.issueAccessInformationUpdateDidFailWithError(this, error)
        }

        notifyWaitingAuthorizationBlobCallbacks(null, error)
    }

    private fun startNetworkUpdate(purchaseDetails: String? = null) {
        // Only the latest request's result is applied
        val promiseCount = ++promiseCounter
        entitlementsGateway.entitlements(purchaseDetails).subscribeBy(
            onError = {
                if (promiseCount == promiseCounter) {
                    // Errors that are not gateway exceptions fall to the else branch with a null
                    // error kind and are only logged.
                    val exception = it as? DistNetworkGatewayException
                    // With authentication tried, an invalid result signs out and an expired one
                    // resets only product access; both report the JWT as expired or invalid.
                    if (exception != null && exception.didTryAuthentication) {
                        when (exception.error) {
                            DistNetworkGatewayException.Error.ENTITLEMENTS_INVALID -> {
                                jwtProvider?.jwtHasExpiredOrIsInvalid()
                                signOut()
                            }
                            DistNetworkGatewayException.Error.ENTITLEMENTS_EXPIRED -> {
                                jwtProvider?.jwtHasExpiredOrIsInvalid()
                                resetProductAccessInformation()
                            }
                            DistNetworkGatewayException.Error.NO_ENTITLEMENTS -> jwtProvider?.jwtDoesNotProvideEntitlements(null)
                            else -> Log.warn { "$it" }
                        }
                    } else {
                        when (exception?.error) {
                            // Without authentication tried, only an invalid result has an effect,
                            // signing out.
                            DistNetworkGatewayException.Error.ENTITLEMENTS_INVALID -> signOut()
                            else -> Log.warn(it)
                        }
                    }

                    // Listeners and queued callbacks get the underlying cause when there is one.
                    notifyListenersOfError(it.cause ?: it)
                }
            },
            onSuccess = {
                if (promiseCount == promiseCounter) {
                    val response = it.response
                    val entitlementsData = it.responseString
                    // Applied before caching and notifying, so listeners see the new authorization
                    // and the blob callbacks get its blob.
                    handleResponse(response, it.didTryAuthentication)

                    // The raw response string is cached so loadCachedAuthorization can parse it
                    // again on the next construction.
                    cacheEntitlementsData(entitlementsData)
                    notifyListenersOfSuccess()
                }
            }
        )
    }

    private fun notifyWaitingAuthorizationBlobCallbacks(blob: String?, error: Throwable?) {
        // Iterating a copy lets a callback request a new blob during notification. That callback
        // is added to the live list after it was cleared, so it waits for the next update.
        val callbacks = waitingAuthorizationBlobCallbacks.toList()
        waitingAuthorizationBlobCallbacks.clear()
        callbacks.forEach {
            it(blob, error)
        }
    }

    //endregion
}
