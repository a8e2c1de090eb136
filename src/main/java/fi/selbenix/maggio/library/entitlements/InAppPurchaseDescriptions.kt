package fi.selbenix.maggio.library.entitlements

import com.google.gson.Gson
import fi.selbenix.maggio.library.billing.InAppBillingPurchase

/**
 * A simple holder class containing the active singles and subscriptions of the user
 * which have been purchased in-app
 */
data class InAppPurchaseDescriptions(val singles: List<InAppBillingPurchase>, val subscriptions: List<InAppBillingPurchase>) {

    /**
     * True only when both lists are empty; a single purchase of either kind makes this false.
     */
    fun isEmpty() = singles.isEmpty() && subscriptions.isEmpty()

    /**
     * Get a json serialization of this object
     *
     * @return json representation of this object
     */
    fun jsonRepresentation(): String = Gson().toJson(this)

    /**
     * fromJson expects text produced by jsonRepresentation; both use Gson's default field mapping,
     * so renaming a property breaks reading earlier stored text.
     */
    companion object {

        /**
         * Create [InAppPurchaseDescriptions] from json
         *
         * @param json serialized json string, previously created from a [InAppPurchaseDescriptions] object
         * @return a new [InAppPurchaseDescriptions] object
         */
        fun fromJson(json: String): InAppPurchaseDescriptions = Gson().fromJson(json, InAppPurchaseDescriptions::class.java)

    }

}
