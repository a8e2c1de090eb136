package fi.selbenix.maggio.library.billing.operations

import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions

/**
 * Result of fetching the purchases the store holds for this user.
 */
interface FetchAllPurchasesResult {
    fun fetchedSuccessfully(descriptions: InAppPurchaseDescriptions)

    /**
     * Called instead of fetchedSuccessfully when the store query does not succeed.
     */
    fun fetchFailed()
}
