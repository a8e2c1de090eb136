/*
 * Works out issue access from in-app subscriptions checked by a remote verify endpoint, keeping
 * the last verified response in memory and its raw JSON on disk. On construction it restores the
 * cached response, provided both the cache file and the device purchase list load, and then
 * registers for login changes. A login change, a verifyEntitlements call, or an expired
 * subscription seen during an access check starts a network update. That update clears state when
 * there are no local purchases, or else sends them to the verify gateway. Registered listeners
 * hear of each result that is applied, and only the newest request may apply its result.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.Helpers
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.EntitlementsSource
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.editions.internal.model.IapProducts
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.SimpleIapProduct
import fi.selbenix.maggio.library.login.LoginStateProvider
import java.io.File
import java.net.URL

class IapVerifyEntitlementsProvider(iapVerifyUrl: URL, appdataNetworking: IAppdataNetworking, private val iapProducts: IapProducts,
                                    private val purchasedProductsGateway: PurchasedProductsGateway,
                                    tokenGateway: TokenGateway,
                                    private val cacheFile: File
) : IssueAccessInformationProvider, IapTokenProvider, LoginStateProvider.Listener, PurchaseInfoProvider {

    private val iapVerifyGateway: IapVerifyNetworkGateway =
        IapVerifyNetworkGateway(iapVerifyUrl, appdataNetworking, tokenGateway)

    private val listeners: MutableList<IssueAccessInformationProvider.Listener> = ArrayList()
    /**
     * Increases by one per request. A reply whose captured id no longer matches has been
     * superseded and is dropped. For example, if requests 1 and 2 are both in flight, reply 1 sees
     * 1 != 2 and does nothing.
     */
    internal var promiseCounter = 0
    /**
     * Null means no verified information, so every access query answers NO_ACCESS.
     */
    internal var activeProducts: IapVerifyResponse? = null

    private fun deleteCachedProducts() {
        activeProducts = null
        // Clears the cache by overwriting the file's contents rather than removing the file.
        cacheProducts("")
    }

    private fun forgetExistingProductInformation(onCompletion: (() -> Unit)? = null) {
        // When nothing is held, neither the listeners nor onCompletion are called.
        if (activeProducts != null) {
            deleteCachedProducts()
            notifyListenersOfSuccess()
            onCompletion?.invoke()
        }
    }

    private fun getProductInformation(purchases: InAppPurchaseDescriptions, onCompletion: (() -> Unit)? = null) {
        val promiseId = promiseCounter + 1
        promiseCounter = promiseId

        // Only the most recent request may update the state
        iapVerifyGateway.purchasedProducts(purchases).subscribeBy(
            onError = {
                if (promiseId == promiseCounter) {
                    notifyListenersOfError(it)
                    onCompletion?.invoke()
                }
            },
            onSuccess = {
                if (promiseId == promiseCounter) {
                    // The first value is the parsed response and the second is its raw JSON, which
                    // is saved so the next construction can restore it.
                    activeProducts = it.first
                    cacheProducts(it.second)
                    notifyListenersOfSuccess()
                    onCompletion?.invoke()
                }
            }
        )
    }

    private fun loadCachedEntitlements() {
        // Either value missing leaves activeProducts unchanged. The cached JSON is parsed again
        // against the current device purchases, and a parse failure gives null.
        val productsJsonString = Helpers.loadStringFromDisk(cacheFile) ?: return
        val iapPurchases = purchasedProductsGateway.getPurchasedProducts() ?: return
        activeProducts = IapVerifyResponse.response(productsJsonString, iapPurchases)
    }

    internal fun notifyListenersOfError(error: Throwable) {
        // Iterates over a copy, so a listener may add or remove listeners during its callback.
        listeners.toList().forEach { listener ->
            listener.issueAccessInformationUpdateDidFailWithError(this, error)
        }
    }

    internal fun notifyListenersOfSuccess() {
        listeners.toList().forEach { listener ->
            listener.issueAccessInformationProviderDidUpdateAccessInformation(this)
        }
    }

    private fun startNetworkUpdate(onCompletion: (() -> Unit)? = null) {
        val iapPurchases = purchasedProductsGateway.getPurchasedProducts()
        // Null and empty both mean there is nothing to verify, so any held information is
        // forgotten.
        if (iapPurchases == null || iapPurchases.isEmpty()) {
            forgetExistingProductInformation(onCompletion)
        } else {
            getProductInformation(iapPurchases, onCompletion)
        }
    }

    // region IssueAccessInformationProvider

    override fun accessToEverything(): IssueAccess {
        // With no response, or no subscriptions list, the answer is NO_ACCESS.
        val validProducts = activeProducts?.subscriptions ?: return IssueAccess.NO_ACCESS

        return if (validProducts.any { it.isValid }) {
            IssueAccess.HAS_ACCESS
        } else {
            // An expired subscription starts a background refresh, but this call still returns
            // NO_ACCESS. Listeners learn of any change later.
            if (validProducts.any { it.hasExpired }) {
                startNetworkUpdate()
            }
            IssueAccess.NO_ACCESS
        }
    }

    override fun accessToIssue(catalogEntry: CatalogEntry): IssueAccess {
        // Every issue and product gets the same subscription-wide answer.
        return accessToEverything()
    }

    override fun accessToProduct(productTag: String): IssueAccess {
        return accessToEverything()
    }

    override fun addAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        // Duplicates are ignored, so each listener is notified once per update.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    override fun removeAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        listeners.remove(listener)
    }

    override fun getIdentifier(): EntitlementsSource {
        return EntitlementsSource.IAP
    }

    // endregion

    fun verifyEntitlements(onCompletion: (() -> Unit)? = null) {
        startNetworkUpdate(onCompletion)
    }

    // region IapTokenProvider

    override fun getSignedToken(): String? {
        // The signed token from the last applied response, or null when there is none.
        return activeProducts?.toks
    }

    // endregion

    // region LoginStateProvider.Listener

    override fun onUserLoggedInStatusChanged(status: LoginStateProvider.LoginState) {
        startNetworkUpdate(null)
    }

    // endregion

    // region PurchaseInfoProvider

    override val currentSubscriptionProduct: SubscriptionProduct?
        get() = activeProducts?.subscriptions?.firstOrNull { it.isValid }

    override val allProducts: List<SimpleIapProduct> get() {
        // Starts from every configured subscription product, each marked UNKNOWN.
        val allPossibleProducts: List<SimpleIapProduct> = iapProducts.subscriptionProducts?.map {
            SimpleIapProduct(it.identifier, SimpleIapProduct.State.UNKNOWN)
        } ?: emptyList()

        // Only valid subscriptions survive as PURCHASED. Expired ones leave their catalog entry
        // UNKNOWN.
        val purchasedProducts: List<SimpleIapProduct> = activeProducts?.subscriptions.orEmpty()
                .asSequence()
                .map {
                    SimpleIapProduct(it.productId,
                            if (it.isValid) SimpleIapProduct.State.PURCHASED else SimpleIapProduct.State.UNKNOWN)
                }
                .filter { it.state == SimpleIapProduct.State.PURCHASED }
                .toList()

        // With catalog [A, B], A valid and B expired, the result is [A PURCHASED, B UNKNOWN].
        // Purchased ids that are not in the catalog are left out.
        return allPossibleProducts.map { possible ->
            purchasedProducts.firstOrNull { possible.id == it.id } ?: possible
        }
    }

    // endregion

    // region InternalFunctions

    internal fun cacheProducts(productsJsonString: String) {
        Helpers.saveStringToDisk(cacheFile, productsJsonString)
    }

    // endregion

    init {
        // The cache is restored before the login listener is registered, so restored data is in
        // place before any login-triggered update replaces it.
        loadCachedEntitlements()
        Provider.loginStateProvider.get {
            it.addLoginStateListener(this)
        }
    }
}
