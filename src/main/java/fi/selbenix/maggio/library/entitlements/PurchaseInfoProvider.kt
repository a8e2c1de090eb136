package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.billing.SimpleIapProduct

/**
 * Purchase state of the configured in-app products, for the purchase views.
 */
interface PurchaseInfoProvider {
    /** Each configured product, PURCHASED when the user holds it. */
    val allProducts: Collection<SimpleIapProduct>

    /** The subscription the user holds, or null. */
    val currentSubscriptionProduct: SubscriptionProduct?
}
