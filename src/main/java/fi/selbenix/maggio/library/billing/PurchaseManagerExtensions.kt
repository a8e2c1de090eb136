/*
 * Starts a purchase after deciding whether it should replace a subscription the user already owns.
 * The user profile and the owned purchases, fetched through a callback wrapped as a Single, are
 * zipped. The combiner matches the product against configured subscription groups and yields a
 * PurchaseCheckResult, which the subscriber passes to purchase or updateSubscription. Failures are
 * logged and reported instead.
 */
package fi.selbenix.maggio.library.billing

import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchasesResult
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleEmitter

fun PurchaseManager.purchaseWithSubscriptionUpgradeCheck(product: InAppBillingProduct) {
  // If either source fails, the zip fails and onError runs, so neither purchase path starts.
  val zippedSingle = Single.zip(
    Provider.userProfile.single,
    fetchAllPurchasesSingle()
  ) { userProfile: UserProfile, currentPurchases: InAppPurchaseDescriptions ->
    if (!product.isSubscription || currentPurchases.subscriptions.isEmpty()) {
      // not a subscription, or no existing subscriptions to replace
      return@zip PurchaseCheckResult.Purchase(product)
    }

    // subscription upgrade/downgrade
    val productGroups =
      userProfile.appConfig?.paywallConfiguration?.iapProducts?.subscriptionGroups
        ?: return@zip PurchaseCheckResult.Purchase(product)

    // Only the first group listing the product decides the result.
    for (productGroup in productGroups) {
      if (!productGroup.productIds.contains(product.identifier)) {
        continue
      }

      // product to be purchased belongs to this group
      val currentPurchase = currentPurchases.subscriptions.firstOrNull { subscription ->
        productGroup.productIds.firstOrNull { subscription.productId == it } != null
      }
        ?: return@zip PurchaseCheckResult.Purchase(product)

      // Example: group [monthly, yearly] with monthly owned; buying yearly gives
      // SubscriptionUpdate with monthly's token, buying monthly again gives a plain Purchase.
      if (currentPurchase.productId == product.identifier) {
        return@zip PurchaseCheckResult.Purchase(product)
      } else {
        return@zip PurchaseCheckResult.SubscriptionUpdate(product, currentPurchase.purchaseToken)
      }
    }

    // Reached when the product is a subscription and subscriptions are owned, but no group lists
    // the product; the exception ends in onError.
    throw NoSuchElementException("Array contains no element matching the predicate.")
  }

  zippedSingle.subscribeBy(
    onError = { error ->
      Log.error(error)
      RichieErrorReporting.INSTANCE.sendErrorReport(
        "Starting purchase failed",
        "Extra info",
        mapOf(
          "Exception message" to error.message,
          "Exception class name" to error.javaClass.name,
          "Product id" to product.identifier
        )
      )
    },
    onSuccess = { result ->
      when (result) {
        is PurchaseCheckResult.Purchase -> {
          purchase(result.product)
        }
        is PurchaseCheckResult.SubscriptionUpdate -> {
          updateSubscription(result.product, result.purchaseToken)
        }
      }
    }
  )
}

/**
 * Adapts the callback API to a Single: success emits the descriptions, failure emits an error.
 */
private fun PurchaseManager.fetchAllPurchasesSingle() =
  Single.create { emitter: SingleEmitter<InAppPurchaseDescriptions> ->
    fetchAllPurchases(
      object : FetchAllPurchasesResult {
        override fun fetchedSuccessfully(inAppPurchaseDescriptions: InAppPurchaseDescriptions) {
          emitter.onSuccess(inAppPurchaseDescriptions)
        }

        override fun fetchFailed() {
          emitter.onError(Exception("Could not get purchases"))
        }
      }
    )
  }
