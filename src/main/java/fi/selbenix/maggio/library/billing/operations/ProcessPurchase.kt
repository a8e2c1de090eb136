/*
 * Turns the result of a purchase flow into a callback on DistProcessPurchaseResult. The billing
 * result is pre-checked first, and a successful purchase is acknowledged when needed. Its original
 * JSON is then wrapped under a key for the product type. The wrapped JSON string, or a failure, is
 * delivered on the UI executor.
 */
@file:JvmName("ProcessPurchase")

package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.billing.BillingServiceConnector
import fi.selbenix.maggio.library.billing.InAppBillingProduct
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import org.json.JSONArray
import org.json.JSONObject

/**
 * Acknowledges an in app purchase unless it has already been acknowledged.
 */
private fun acknowledgePurchaseIfNeeded(
    billingClient: BillingClient,
    billingResult: BillingResult,
    purchase: Purchase,
): Single<BillingResult> {
    // An already acknowledged purchase passes the original billing result through without another
    // acknowledgement call.
    return if (purchase.isAcknowledged) {
        Single.just(billingResult)
    } else {
        acknowledgePurchase(billingClient, purchase)
    }
}

/**
 * A null result maps to FAILED; any other response code is looked up through fromInt, which also
 * falls back to FAILED for codes it does not know.
 */
fun preCheckPurchaseResult(billingResult: BillingResult?): PurchasePreCheckResult {
    return if (billingResult != null) {
        PurchasePreCheckResult.fromInt(billingResult.responseCode)
    } else {
        PurchasePreCheckResult.FAILED
    }
}

fun processPurchaseForDist(
    billingClient: BillingClient,
    inAppBillingProduct: InAppBillingProduct,
    billingResult: BillingResult,
    purchases: List<Purchase>?,
    processPurchaseResult: DistProcessPurchaseResult
) {
    // A null list, an empty list or a list with several purchases returns at once, and no callback
    // is invoked.
    if (purchases?.size != 1) {
        return
    }

    when (preCheckPurchaseResult(billingResult)) {
        PurchasePreCheckResult.OK -> {
            val purchase = purchases[0]
            val purchaseInfoObservable = acknowledgePurchaseIfNeeded(
                billingClient,
                billingResult,
                purchase
            )
                .map { _ ->
                    val purchaseJson = JSONObject(purchase.originalJson)
                    // For a purchase JSON p and a type key k, the steps below produce the string
                    // {k:[p]}.
                    val purchaseArray = JSONArray().apply { put(purchaseJson) }
                    val purchaseObject = JSONObject()
                    val key = BillingServiceConnector.getDistKeyForType(inAppBillingProduct.type)
                    // A null or blank key throws here, as does purchase JSON that cannot be parsed
                    // above; either error reaches onError and ends in purchaseProcessingFailed.
                    if (key.isNullOrBlank()) {
                        throw Exception("Invalid type")
                    }
                    purchaseObject.put(key, purchaseArray)
                    purchaseObject.toString()
                }.observeOn(Schedulers.from(ExecutorPool.uiExecutor))
            purchaseInfoObservable.subscribeBy(
                onError = {
                    processPurchaseResult.purchaseProcessingFailed()
                },
                onSuccess = { purchaseInfo ->
                    processPurchaseResult.purchaseProcessedForDist(purchaseInfo)
                }
            )
        }
        // Every other outcome, including FAILED for unknown or null results, is reported as a
        // processing failure.
        PurchasePreCheckResult.CANCELED -> processPurchaseResult.purchaseCanceled()
        else -> processPurchaseResult.purchaseProcessingFailed()
    }
}
