/*
 * Receives billing callbacks from PurchaseManager and turns them into cached product lists,
 * analytics events and caller callbacks. onUpdateIapProductsCallback fires only once both the
 * single and the subscription product lists have arrived. A purchase is tracked in
 * productBeingPurchased from onStartPurchase until it is canceled, fails or completes. Completed
 * purchases and restores are written to the user-profile gateway, and entitlements are refreshed
 * before any follow-up callback or analytics run. Restore analytics are written only when
 * restoreIsTriggeredByUser returns true at the moment of each event.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.InAppBillingProduct
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.entitlements.EntitlementsProviderImpl
import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProvider
import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.entitlements.UserProfilePurchasedProductsGateway
import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * restoreIsTriggeredByUser is called again at each restore event rather than read once.
 * onRestoreSubscriptionCallback gets (null, true) on failure and (descriptions, false) on
 * completion.
 */
class PaywallIapContext(private val restoreIsTriggeredByUser: () -> Boolean, private val onRestoreSubscriptionCallback: ((purchasedProducts: InAppPurchaseDescriptions?, hasError: Boolean) -> Unit)? = null) : PurchaseManager.Events {
    fun interface PurchaseErrorListener {
        fun onPurchaseError(identifier: String)
    }

    var onUpdateIapProductsCallback: (() -> Unit)? = null
    var restoredActiveSubscriptionCallback: (() -> Unit)? = null
    var purchaseErrorListener: PurchaseErrorListener? = null

    private var currentProducts: InAppPurchaseDescriptions? = null

    /**
     * Looked up once at construction. If the gateway isn't configured then, it stays null for this
     * instance, and the gateway writes and reads below are skipped.
     */
    private val userProfilePurchasedProductsGateway = UserProfilePurchasedProductsGateway.INSTANCE.takeIf { it.isConfigured() }

    private fun getEntitlementsProvider(): EntitlementsProviderImpl? {
        return Provider.entitlementsProvider.get() as? EntitlementsProviderImpl
    }

    private fun getIapVerifyEntitlementsProvider(): IapVerifyEntitlementsProvider? {
        return IapVerifyEntitlementsProviderHolder.INSTANCE.takeIf { it.isConfigured() }?.iapVerifyEntitlementsProvider
    }

    /**
     * Both lists stay null until their first callback arrives. An empty list still counts as
     * arrived.
     */
    private var singleProducts: List<InAppBillingProduct>? = null
    private var subscriptionProducts: List<InAppBillingProduct>? = null
    /**
     * Null whenever no purchase is in progress. purchaseCanceled, purchaseFailed and
     * purchaseSucceeded each clear it.
     */
    private var productBeingPurchased: InAppBillingProduct? = null

    /**
     * Single products are searched first, so an identifier present in both lists resolves to the
     * single product. Returns null if neither list has arrived or nothing matches.
     */
    fun productForIdentifier(identifier: String): InAppBillingProduct? {
        return singleProducts?.firstOrNull { it.identifier == identifier } ?: subscriptionProducts?.firstOrNull { it.identifier == identifier }
    }

    //region PurchaseManager.Events
    override fun onSubscriptionProducts(products: List<InAppBillingProduct>) {
        subscriptionProducts = products
        checkProductsUpdated()
    }

    override fun onSubscriptionProductsFailed() {
        // NOP
    }

    override fun onSubscriptionProductsUpdating() {
        // NOP
    }

    override fun onSingleProductsReceived(products: List<InAppBillingProduct>) {
        singleProducts = products
        checkProductsUpdated()
    }

    override fun onSingleProductsFailed() {
        // NOP
    }

    override fun onSingleProductsUpdating() {
        // NOP
    }

    override fun onRestoreStarted() {
        // Null when the gateway isn't configured.
        currentProducts = userProfilePurchasedProductsGateway?.purchasedProducts

        if (restoreIsTriggeredByUser()) {
            LibraryAnalytics.write(Event.create("Restore Began"))
        }
    }

    override fun onRestoreFailed() {
        if (restoreIsTriggeredByUser()) {
            LibraryAnalytics.write(Event.create("Restore Failed"))
        }

        // Failure is reported to the restore callback no matter who triggered the restore.
        onRestoreSubscriptionCallback?.invoke(null, true)
    }

    override fun onRestoreCompleted(inAppPurchaseDescriptions: InAppPurchaseDescriptions) {
        // The block runs only after the entitlement refresh or verification finishes, so the
        // callbacks inside see updated entitlements.
        updateEntitlementsWithPurchases(inAppPurchaseDescriptions) {
            if (restoreIsTriggeredByUser()) {
                LibraryAnalytics.write(Event.create("Restore Completed"))
            }

            onRestoreSubscriptionCallback?.invoke(inAppPurchaseDescriptions, false)

            // Fires only when the restore returned at least one subscription; restored single
            // purchases alone don't trigger it.
            if (inAppPurchaseDescriptions.subscriptions.isNotEmpty()) {
                restoredActiveSubscriptionCallback?.invoke()
            }

            currentProducts = inAppPurchaseDescriptions
        }
    }

    override fun onDistRestore(purchaseInfo: String) {
        // NOP
    }

    override fun onStartPurchase(product: InAppBillingProduct) {
        productBeingPurchased = product
        analyticsPurchaseBegan(product)
    }

    override fun onStartPurchaseFailed() {
        purchaseFailed()
    }

    override fun onPurchaseStarted() {
        // NOP
    }

    override fun onPurchaseCompleted(inAppPurchaseDescriptions: InAppPurchaseDescriptions) {
        updateEntitlementsWithPurchases(inAppPurchaseDescriptions) {
            // A completion with no tracked product, such as one arriving without onStartPurchase
            // or after the product was cleared, still updates entitlements but writes no success
            // event.
            if (productBeingPurchased != null) {
                purchaseSucceeded()
            }
        }
    }

    override fun onPurchaseProcessedForDist(purchaseInfo: String) {
        // NOP
    }

    override fun onPurchaseProcessingFailed() {
        // NOP
    }

    override fun onPurchaseCanceled() {
        purchaseCanceled()
    }

    override fun onPurchaseFailed() {
        purchaseFailed()
    }

    override fun onDistRestoreStarted() {
        // NOP
    }

    override fun onDistRestoreFailed() {
        // NOP
    }

    //endregion

    private fun checkProductsUpdated() {
        // For example, after onSubscriptionProducts alone nothing fires. Once both lists are
        // non-null, every later update of either list fires the callback again.
        if (singleProducts == null || subscriptionProducts == null) {
            return  // Not yet done!
        }

        onUpdateIapProductsCallback?.invoke()
    }

    private fun updateEntitlementsWithPurchases(inAppPurchaseDescriptions: InAppPurchaseDescriptions, completion: () -> Unit) {
        // The gateway is updated before the refresh starts.
        userProfilePurchasedProductsGateway?.purchasedProducts = inAppPurchaseDescriptions

        // The Elvis fallback runs only when no EntitlementsProviderImpl is present; an error from
        // the refresh is logged and completion still runs, and if neither provider exists completion is never called.
        getEntitlementsProvider()?.refreshEntitlementsIgnoringExpiryWithCallback()?.subscribeBy(
            onSuccess = {
                completion()
            },
            onError = {
                Log.error("Entitlements refresh failed")
                completion()
            }
        ) ?: getIapVerifyEntitlementsProvider()?.verifyEntitlements(completion)
    }

    private fun purchaseCanceled() {
        // With no tracked product, this logs and returns without notifying the listener or writing
        // analytics.
        val product = productBeingPurchased
        if (product == null) {
            Log.error("No product being purchased!")
            return
        }

        // The listener is told before the analytics write, and the product is cleared only
        // afterwards.
        purchaseErrorListener?.onPurchaseError(product.identifier)

        analyticsPurchaseCanceled(product)
        productBeingPurchased = null
    }

    private fun purchaseFailed() {
        val product = productBeingPurchased
        if (product == null) {
            Log.error("No product being purchased!")
            return
        }

        purchaseErrorListener?.onPurchaseError(product.identifier)

        analyticsPurchaseFailed(product)
        productBeingPurchased = null
    }

    private fun purchaseSucceeded() {
        // Unlike cancel and failure, success never calls purchaseErrorListener.
        val product = productBeingPurchased
        if (product == null) {
            Log.error("No product being purchased!")
            return
        }

        analyticsPurchaseSucceeded(product)
        productBeingPurchased = null
    }

    //region Analytics

    private fun createIapProductEvent(eventName: String, product: InAppBillingProduct): Event {
        // Every purchase event carries the product's analytics price, purchase type and currency
        // code as attributes.
        return Event.create(eventName)
                .withAttribute("PriceGross", product.priceForAnalytics)
                .withAttribute("PurchaseType", product.typeForAnalytics)
                .withAttribute("Currency", product.priceCurrencyCode)
    }

    private fun analyticsPurchaseBegan(product: InAppBillingProduct) {
        val event = createIapProductEvent("IAP Purchase Began", product)
        LibraryAnalytics.write(event)
    }

    private fun analyticsPurchaseSucceeded(product: InAppBillingProduct) {
        val event = createIapProductEvent("Purchase Successful", product)
        LibraryAnalytics.write(event)
    }

    private fun analyticsPurchaseCanceled(product: InAppBillingProduct) {
        val event = createIapProductEvent("Purchase Cancelled", product)
        LibraryAnalytics.write(event)
    }

    private fun analyticsPurchaseFailed(product: InAppBillingProduct) {
        val event = createIapProductEvent("Purchase Failed", product)
        LibraryAnalytics.write(event)
    }
    //endregion
}
