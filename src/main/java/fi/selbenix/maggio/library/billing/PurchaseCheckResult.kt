/*
 * Pre-purchase check outcome: a plain purchase, or a subscription change carrying the owned
 * subscription's token.
 */
package fi.selbenix.maggio.library.billing

internal sealed class PurchaseCheckResult {
  class Purchase(val product: InAppBillingProduct) : PurchaseCheckResult()
  class SubscriptionUpdate(val product: InAppBillingProduct, val purchaseToken: String) :
    PurchaseCheckResult()
}
