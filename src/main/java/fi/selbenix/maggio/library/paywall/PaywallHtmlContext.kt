/*
 * Builds the paywall state as one JSON object and gives it to the web content by running a
 * JavaScript call through the MRAID web view wrapper. updateContext puts together the free article
 * count, subscription products, user, access text and restore state, and the private helpers build
 * the product list and the user object. The finished object is serialised straight into the script
 * text.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.InAppBillingProduct
import fi.selbenix.maggio.library.billing.SimpleIapProduct

import org.json.JSONArray
import org.json.JSONObject

class PaywallHtmlContext {

    companion object {
        /**
         * restore_state is added only while a restore is in progress and is otherwise absent
         * rather than set to a different value. When userJson returns null, the user key is left
         * out, because JSONObject.put removes the mapping for a null value.
         */
        fun updateContext(
            mraidWebViewWrapper: MraidWebViewWrapper,
            freeArticlesLeft: Int,
            subscriptionProducts: Collection<SimpleIapProduct>,
            accessInformation: String,
            userProfile: UserProfile,
            restoreInProgress: Boolean,
            paywallIapContext: PaywallIapContext?,
        ) {
            passContextToWebView(
                mraidWebViewWrapper,
                JSONObject().apply {
                    put("paywall", JSONObject().apply {
                        put("free_articles_left", freeArticlesLeft)
                    })
                    put("iap_products", iapProductsJson(subscriptionProducts, paywallIapContext))
                    put("user", userJson(userProfile))
                    put("news_access", accessInformation)
                    put("client_updates_iap_price", true)
                    if (restoreInProgress) put("restore_state", "restoring")
                }
            )
        }

        private fun iapProductsJson(
            iapProducts: Collection<SimpleIapProduct>,
            paywallIapContext: PaywallIapContext?,
        ): JSONObject {
            return JSONObject().apply {
                put(
                    "subscription_products",
                    JSONArray().apply {
                        iapProducts.forEach { product ->
                            put(
                                JSONObject().apply {
                                    put("identifier", product.id)

                                    // The price is looked up in the billing context by product id.
                                    // If the context is null, does not know the id, or has no
                                    // price for it, the price key is left out of that product
                                    // entirely.
                                    val inAppProduct: InAppBillingProduct? = paywallIapContext?.productForIdentifier(product.id)
                                    val price = inAppProduct?.price
                                    if (price != null) put("price", price)

                                    put(
                                        "state",
                                        when(product.state) {
                                            SimpleIapProduct.State.PURCHASED  -> "purchased"
                                            SimpleIapProduct.State.PURCHASING -> "purchasing"
                                            SimpleIapProduct.State.PURCHASE_ERROR -> "purchaseError"
                                            SimpleIapProduct.State.UNKNOWN -> ""
                                        }
                                    )
                                }
                            )
                        }
                    }
                )
            }
        }

        /**
         * Only authenticated users get an object. The same name fills both username and
         * display_name, and an authenticated user with no name yields an empty object rather than
         * null.
         */
        private fun userJson(userProfile: UserProfile): JSONObject? {
            return if (userProfile.isAuthenticated) {
                JSONObject().apply {
                    userProfile.userName?.let { name ->
                        put("username", name)
                        put("display_name", name)
                    }
                }
            } else
                null
        }

        private fun passContextToWebView(mraidWebViewWrapper: MraidWebViewWrapper, json: JSONObject) {
            // The JSON text from json's toString is inserted as the argument of the call, so the
            // page sees it as an object literal; the call works only if the loaded page defines
            // richie.paywall.setContext.
            mraidWebViewWrapper.evaluateJavascript("richie.paywall.setContext($json);")
        }

    }

}
