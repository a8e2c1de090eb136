package fi.selbenix.maggio.library.billing.operations

/**
 * Result of processing a purchase for the distribution service; purchaseInfo is the purchase in
 * the form the service takes it ({"singles": [...]} or {"subscriptions": [...]}).
 */
interface DistProcessPurchaseResult {
    fun purchaseCanceled()

    fun purchaseProcessingFailed()

    /**
     * Called with the purchase ready to hand to the distribution service.
     */
    fun purchaseProcessedForDist(purchaseInfo: String)
}
