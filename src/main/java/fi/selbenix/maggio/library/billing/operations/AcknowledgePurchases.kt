/*
 * Wraps the billing client's acknowledge call in a Single and combines acknowledgements of many
 * purchases into one Single that succeeds only when every acknowledgement reports OK.
 */
package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import fi.selbenix.common.rx.onErrorIfNotDisposed
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.rxjava.Single

/**
 * The request goes out only when the Single is subscribed. The listener turns an OK response into
 * success and any other code into an error that carries that code.
 */
internal fun acknowledgePurchase(billingClient: BillingClient, purchase: Purchase): Single<BillingResult> = Single.create { emitter ->
	val purchaseToken: String = purchase.purchaseToken
	val listener = AcknowledgePurchaseResponseListener {
		when (it.responseCode)  {
			BillingClient.BillingResponseCode.OK -> {
				emitter.onSuccessIfNotDisposed(it)
			}
			else -> {
				emitter.onErrorIfNotDisposed(Exception("response code: ${it.responseCode}"))
			}
		}
	}

	billingClient.acknowledgePurchase(
		AcknowledgePurchaseParams.newBuilder()
			.setPurchaseToken(purchaseToken)
			.build(),
		listener,
	)
}

internal fun acknowledgePurchases(billingClient: BillingClient, purchases: List<Purchase>): Single<Unit> {
	val singles = purchases.map { acknowledgePurchase(billingClient, it) }
	// zip subscribes to every acknowledgement and fails on the first error. The combiner throws
	// the results away, so callers learn only that all of them completed.
	return Single.zip(singles) {
		// ignore the responses
	}
}
