/*
 * Queries in-app and subscription purchases from the billing client, acknowledges any
 * unacknowledged ones, and reports the combined result on the UI executor. fetchAllPurchases zips
 * the two per-type queries. Each query parses purchases from their JSON. If any are
 * unacknowledged, it acknowledges them and queries once more with automatic acknowledgement turned
 * off, so a purchase still unacknowledged on the second pass ends in an error rather than another
 * round. If either type fails, the callback gets fetchFailed.
 */
@file:JvmName("FetchAllPurchases")

package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import com.google.gson.Gson
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.rx.onErrorIfNotDisposed
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.billing.InAppBillingPurchase
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers

fun fetchAllPurchases(billingClient: BillingClient, fetchAllPurchasesResult: FetchAllPurchasesResult) {
	val gson = Gson()

	val inAppProductsSingle = fetchPurchases(billingClient, BillingClient.ProductType.INAPP, gson)
	val subscriptionSingle = fetchPurchases(billingClient, BillingClient.ProductType.SUBS, gson)

	// Both type queries must succeed. observeOn makes fetchAllPurchasesResult run on the UI
	// executor, whatever thread the billing listener used.
	val purchasesZipped: Single<InAppPurchaseDescriptions> = Single.zip(inAppProductsSingle, subscriptionSingle) { inAppProducts, subscriptionProducts ->
		InAppPurchaseDescriptions(inAppProducts, subscriptionProducts)
	}.observeOn(Schedulers.from(ExecutorPool.uiExecutor))

	purchasesZipped.subscribeBy(
		onError = {
			fetchAllPurchasesResult.fetchFailed()
		},
		onSuccess = {
			fetchAllPurchasesResult.fetchedSuccessfully(it)
		}
	)
}

private fun acknowledgePurchasesAndReFetch(
	billingClient: BillingClient,
	type: String,
	gson: Gson,
	purchases: List<Purchase>,
): Single<List<InAppBillingPurchase>> {
	return acknowledgePurchases(billingClient, purchases)
		.flatMap {
			// The second query runs with acknowledgeAutomatically false, which limits the process
			// to one acknowledgement round.
			fetchPurchases(billingClient, type, gson, acknowledgeAutomatically = false)
		}
}

private fun fetchPurchases(
	client: BillingClient,
	type: String,
	gson: Gson,
	acknowledgeAutomatically: Boolean = true,
): Single<List<InAppBillingPurchase>> {
	return Single.create<List<InAppBillingPurchase>> { emitter ->
		client.queryPurchasesAsync(
			QueryPurchasesParams.newBuilder().setProductType(type).build()
		) { billingResult, purchases ->
			if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
				emitter.onErrorIfNotDisposed(Exception("Could not get purchases for type: $type"))
			} else {
				val accumulator = mutableListOf<InAppBillingPurchase>()
				val unacknowledged = mutableListOf<Purchase>()
				for (purchase in purchases) {
					val inAppPurchase = gson.fromJson(purchase.originalJson, InAppBillingPurchase::class.java)

					// Unacknowledged purchases are left out of this pass. They reach the result
					// only through the re-fetch after acknowledgement.
					if (!purchase.isAcknowledged) {
						// We won't add to the list
						unacknowledged.add(purchase)
					} else {
						val purchaseState = inAppPurchase.purchaseState
						// Acknowledged purchases are kept unless their parsed purchaseState is 2.
						// A missing state counts as kept.
						if (purchaseState == null || purchaseState != 2) {
							accumulator.add(inAppPurchase)
						}
					}
				}

				// if needed - acknowledge purchases and re-fetch
				if (unacknowledged.isEmpty()) {
					emitter.onSuccessIfNotDisposed(accumulator)
				} else if (!acknowledgeAutomatically) {
					// On the re-fetch pass, leftover unacknowledged purchases fail the whole type
					// instead of returning a partial list.
					emitter.onErrorIfNotDisposed(Exception("acknowledging purchases failed"))
				} else {
					// The inner Single's outcome is forwarded to this emitter. For example,
					// acknowledging two purchases and then querying again yields the second
					// query's list, or the first acknowledgement error.
					acknowledgePurchasesAndReFetch(client, type, gson, unacknowledged).subscribeBy(
						onError = {
							emitter.onErrorIfNotDisposed(it)
						},
						onSuccess = {
							emitter.onSuccessIfNotDisposed(it)
						}
					)
				}
			}
		}
	}
}
