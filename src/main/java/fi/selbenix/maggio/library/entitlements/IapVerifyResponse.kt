package fi.selbenix.maggio.library.entitlements

import fi.selbenix.common.Log

/**
 * Holder class deserialized response of the Maggio Iap API
 * Contains all the products the user has subscribed to along
 * with the signed tokens
 */
class IapVerifyResponse(
    val singles: List<SingleProduct>,
    val subscriptions: List<SubscriptionProduct>,
    val toks: String
) {

    companion object {
        /**
         * Returns null instead of throwing when data cannot be parsed, for example the empty
         * string written on delete; the error is logged.
         */
        fun response(data: String, iapDescriptions: InAppPurchaseDescriptions): IapVerifyResponse? {
            return try {
                IapVerifyResponseKt.iapVerifyResponse(data, iapDescriptions)
            } catch (e: Exception) {
                Log.error(e)
                null
            }
        }
    }

}
