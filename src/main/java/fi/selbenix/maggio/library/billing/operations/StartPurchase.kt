/*
 * Builds Play Billing flow parameters for one product and launches the purchase flow from the
 * given activity. It covers both a new purchase and the replacement of a held subscription,
 * identified by its old purchase token. Both public methods build the product part through
 * productDetailsParams, so an offer token on the product is applied in either case.
 */
package fi.selbenix.maggio.library.billing.operations

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import fi.selbenix.maggio.library.billing.InAppBillingProduct

/**
 * Opens the store's purchase window; each returns whether the window was shown.
 */
object StartPurchase {
    @JvmStatic
    fun startPurchase(billingClient: BillingClient, activity: Activity, product: InAppBillingProduct): Boolean {
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productDetailsParams(product)))
            .build()
        // The response code is compared with OK alone, so every other code gives false and the
        // caller gets no detail of why the flow was not shown.
        return billingClient.launchBillingFlow(activity, params).responseCode == BillingClient.BillingResponseCode.OK
    }

    /**
     * Replaces the subscription bought with oldPurchaseToken by newProduct.
     */
    @JvmStatic
    fun startSubscriptionUpdate(
        billingClient: BillingClient,
        activity: Activity,
        newProduct: InAppBillingProduct,
        oldPurchaseToken: String,
    ): Boolean {
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productDetailsParams(newProduct)))
            .setSubscriptionUpdateParams(
                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(oldPurchaseToken)
                    .build()
            )
            .build()
        return billingClient.launchBillingFlow(activity, params).responseCode == BillingClient.BillingResponseCode.OK
    }

    /**
     * The offer token is set only when the product has one, so a product without a subscription
     * offer token is passed with its details alone.
     */
    private fun productDetailsParams(product: InAppBillingProduct): BillingFlowParams.ProductDetailsParams =
        BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(product.productDetails)
            .apply { product.subscriptionOfferToken?.let { setOfferToken(it) } }
            .build()
}
