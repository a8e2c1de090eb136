/*
 * Builds one product details query for all identifiers of one product type, runs it asynchronously
 * on the billing client and reports the outcome through UpdateProductsResult. Success or failure
 * is decided on the billing callback's thread, and the result is then passed to the main thread.
 */
package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryProductDetailsParams
import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.maggio.library.billing.InAppBillingProduct

/**
 * Asks the store for the details (title, price) of products.
 */
object ProductDetailsUpdate {
    interface UpdateProductsResult {
        fun productUpdateFailed()

        fun productsUpdated(items: List<@JvmSuppressWildcards InAppBillingProduct>)
    }

    /**
     * The result is delivered on the main thread. Products the store cannot price are left out.
     */
    @JvmStatic
    fun updateProductDetails(
        billingClient: BillingClient,
        type: String,
        productIdentifiers: ArrayList<String>,
        updateProductsResult: UpdateProductsResult,
    ) {
        // Each identifier becomes a query product of the same type, so one call cannot mix product
        // types.
        val products = productIdentifiers.map { identifier ->
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(identifier)
                .setProductType(type)
                .build()
        }
        val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()
        billingClient.queryProductDetailsAsync(params) { billingResult, productDetailsList ->
            val items = if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // A response other than OK gives null and so productUpdateFailed; an OK response
                // with no products still calls productsUpdated with an empty list.
                productDetailsList.mapNotNull { details ->
                    try {
                        InAppBillingProduct(details)
                    } catch (e: IllegalStateException) {
                        Log.warn(e)
                        null
                    }
                }
            } else {
                null
            }
            UiThreadExecutor.execute {
                if (items != null) {
                    updateProductsResult.productsUpdated(items)
                } else {
                    updateProductsResult.productUpdateFailed()
                }
            }
        }
    }
}
