/*
 * Restores purchases by querying one-time products and subscriptions separately and turning each
 * result list into a JSON array. Both arrays are then combined into one JSON string for a
 * RestorePurchasesResult callback. Each query is wrapped in a Single that fails on a non-OK
 * response or on bad JSON, and the zipped result is observed on the UI scheduler.
 */
package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryPurchasesParams
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Single
import org.json.JSONArray
import org.json.JSONObject

object RestorePurchases {

    @JvmStatic
    fun restorePurchasesForDist(
        billingClient: BillingClient,
        restorePurchasesResult: RestorePurchasesResult
    ) {
        val singles = getPurchases(billingClient, BillingClient.ProductType.INAPP)
        val subscriptions = getPurchases(billingClient, BillingClient.ProductType.SUBS)
        // With both arrays empty the result is an empty string, which is still passed to
        // restoredSuccessfully; one single and no subscriptions gives
        // {"singles":[{...}],"subscriptions":[]}.
        val combine = { list1: JSONArray, list2: JSONArray ->
            if (list1.length() > 0 || list2.length() > 0) {
                JSONObject().apply {
                    put("singles", list1)
                    put("subscriptions", list2)
                }.toString()
            } else ""
        }
        val zipObservable: Single<String> = Single.zip(singles, subscriptions, combine)

        // A failure from either query reaches onError and is reported as restoreFailed.
        zipObservable.observeOn(UiScheduler.scheduler).subscribeBy(
            onError = {
                restorePurchasesResult.restoreFailed()
            },
            onSuccess = { purchaseInfo ->
                restorePurchasesResult.restoredSuccessfully(purchaseInfo)
            }
        )
    }

    /**
     * Queries purchases by type.
     *
     * @param billingClient A Play Store Billing Client.
     * @param type The type of purchases to query.
     */
    private fun getPurchases(billingClient: BillingClient, type: String) =
        Single.create<JSONArray> { subscriber ->
            // Queries for purchases.
            val params = QueryPurchasesParams.newBuilder().apply {
                setProductType(type)
            }

            billingClient.queryPurchasesAsync(params.build()) { billingResult, list ->
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    subscriber.onError(Exception("Could not get purchases for type: $type"))
                    return@queryPurchasesAsync
                }
                // Collects the original JSON of each purchase to restore.
                try {
                    val array = JSONArray().apply {
                        list.forEach { purchase ->
                            put(JSONObject(purchase.originalJson))
                        }
                    }
                    subscriber.onSuccess(array)
                } catch (exception: Exception) {
                    subscriber.onError(exception)
                }
            }
        }

    /**
     * Interface for returning restore purchase results.
     */
    interface RestorePurchasesResult {
        fun restoredSuccessfully(purchaseInfo: String)
        fun restoreFailed()
    }
}
