/*
 * Wraps a Play Billing client so callers can queue billing work before the connection is ready.
 * The constructor builds the client with the given purchase listener and pending purchases
 * enabled, starts the connection, and keeps a subject that succeeds once setup finishes. Each
 * public operation first checks that the client is still set, then subscribes to that subject so
 * the actual work in the operations functions runs only after setup. The purchase-starting methods
 * return the mapped subject as a Single<Boolean>; the others deliver results through their
 * callback objects. dispose() ends the connection and turns later calls into warnings or false.
 */
package fi.selbenix.maggio.library.billing

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.billing.operations.DistProcessPurchaseResult
import fi.selbenix.maggio.library.billing.operations.fetchAllPurchases
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchasesResult
import fi.selbenix.maggio.library.billing.operations.processPurchaseForDist
import fi.selbenix.maggio.library.billing.operations.ProductDetailsUpdate
import fi.selbenix.maggio.library.billing.operations.RestorePurchases
import fi.selbenix.maggio.library.billing.operations.StartPurchase
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject

import java.util.ArrayList

class BillingServiceConnector(
    context: Context,
    purchasesUpdatedListener: PurchasesUpdatedListener
) {
    /**
     * Set to null by dispose(); every operation checks it first and warns and bails out (or
     * returns false) when it is null.
     */
    private var billingClient: BillingClient?
    private var serviceConnectionInitialized: SingleSubject<Unit>?

    init {
        // Operations subscribe to this subject, so their work waits until onBillingSetupFinished
        // fires.
        val serviceConnectionInitialized = SingleSubject.create<Unit>()
        val billingClient = BillingClient.newBuilder(context)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                Log.debug("")
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Log.debug("")
                // Success is signalled whatever response code billingResult carries, and a later
                // disconnect only logs without resetting the subject.
                serviceConnectionInitialized.onSuccess(Unit)
            }
        })
        // The callback above captures the locals, so it does not depend on these fields being
        // assigned yet.
        this.billingClient = billingClient
        this.serviceConnectionInitialized = serviceConnectionInitialized
    }

    fun dispose() {
        // Copied to a local so the null check smart-casts the mutable property.
        val billingClient = billingClient
        if (billingClient != null) {
            billingClient.endConnection()
        }

        // Only the client is cleared; serviceConnectionInitialized stays as it is, and operations
        // look at billingClient alone.
        this.billingClient = null
    }

    fun fetchAllPurchases(fetchAllPurchasesResult: FetchAllPurchasesResult) {
        val billingClient = billingClient
        if (billingClient == null) {
            Log.warn("Billing service not active.")
            return
        }

        val serviceConnectionInitialized = serviceConnectionInitialized
        // The lambda captures the local client, so work queued before dispose() still runs with
        // that client once setup succeeds. Only onSuccess is handled.
        serviceConnectionInitialized?.subscribeBy(onSuccess = {
            fetchAllPurchases(billingClient, fetchAllPurchasesResult)
        })
    }

    /**
     * Hands the purchase update straight to the operations function with this connector's client,
     * once setup has finished.
     */
    fun processPurchaseForDist(
        product: InAppBillingProduct,
        billingResult: BillingResult,
        purchases: List<Purchase>?,
        processPurchaseResult: DistProcessPurchaseResult
    ) {
        val billingClient = billingClient
        if (billingClient == null) {
            Log.warn("Billing service not active.")
            return
        }

        val serviceConnectionInitialized = serviceConnectionInitialized
        serviceConnectionInitialized?.subscribeBy(onSuccess = {
            processPurchaseForDist(
                    billingClient,
                    product,
                    billingResult,
                    purchases,
                    processPurchaseResult
            )
        })
    }

    /**
     * Same pattern as fetchAllPurchases, delegating to RestorePurchases with the captured client.
     */
    fun restorePurchasesForDist(restorePurchasesResult: RestorePurchases.RestorePurchasesResult) {
        val billingClient = billingClient
        if (billingClient == null) {
            Log.warn("Billing service not active.")
            return
        }


        val serviceConnectionInitialized = serviceConnectionInitialized
        serviceConnectionInitialized?.subscribeBy(onSuccess = {
            RestorePurchases.restorePurchasesForDist(
                    billingClient,
                    restorePurchasesResult
            )
        })
    }

    fun startPurchase(activity: Activity, product: InAppBillingProduct): Single<Boolean> {
        val billingClient = billingClient
        if (billingClient == null) {
            Log.warn("Billing service not active.")
            return Single.just(false)
        }

        val serviceConnectionInitialized = serviceConnectionInitialized
        // When the subject succeeds, the Boolean from StartPurchase becomes the emitted value; a
        // null subject gives false straight away.
        val purchaseWindowShown = serviceConnectionInitialized?.map {
            StartPurchase.startPurchase(billingClient, activity, product)
        } ?: Single.just(false)

        return purchaseWindowShown
    }

    /**
     * Same flow as startPurchase, but also passes oldPurchaseToken to
     * StartPurchase.startSubscriptionUpdate.
     */
    fun startSubscriptionUpdate(activity: Activity, newProduct: InAppBillingProduct, oldPurchaseToken: String): Single<Boolean> {
        val billingClient = billingClient
        if (billingClient == null) {
            Log.warn("Billing service not active.")
            return Single.just(false)
        }

        val serviceConnectionInitialized = serviceConnectionInitialized
        val purchaseWindowShown = serviceConnectionInitialized?.map {
            StartPurchase.startSubscriptionUpdate(billingClient, activity, newProduct, oldPurchaseToken)
        } ?: Single.just(false)

        return purchaseWindowShown
    }

    /**
     * Waits for setup, then asks ProductDetailsUpdate to fetch details for productIdentifiers of
     * the given type, reporting through updateProductsResult.
     */
    fun updateProductDetails(type: String, productIdentifiers: ArrayList<String>, updateProductsResult: ProductDetailsUpdate.UpdateProductsResult) {
        val billingClient = billingClient
        if (billingClient == null) {
            Log.warn("Billing service not active.")
            return
        }

        val serviceConnectionInitialized = serviceConnectionInitialized
        serviceConnectionInitialized?.subscribeBy(onSuccess = {
            ProductDetailsUpdate.updateProductDetails(
                billingClient,
                type,
                productIdentifiers,
                updateProductsResult
            )
        })
    }

    companion object {
        const val TYPE_INAPP = "inapp"
        const val TYPE_SUBS = "subs"

        const val DIST_KEY_SUBSCRIPTIONS = "subscriptions"
        const val DIST_KEY_SINGLES = "singles"

        /**
         * Example: "inapp" gives "singles", "subs" gives "subscriptions", and any other string
         * logs a warning and gives null.
         */
        fun getDistKeyForType(type: String): String? =
                when (type) {
                    TYPE_INAPP -> DIST_KEY_SINGLES
                    TYPE_SUBS -> DIST_KEY_SUBSCRIPTIONS
                    else -> {
                        Log.warn("Unknown type: $type")
                        null
                    }
                }
    }
}
