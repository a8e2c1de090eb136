/*
 * Maps Play Billing response codes to a closed set of pre-check outcomes, with FAILED returned for
 * any code that no listed constant holds. Lookup goes through a map keyed by each constant's
 * value.
 */
package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.BillingClient

enum class PurchasePreCheckResult(val value: Int) {
    OK(BillingClient.BillingResponseCode.OK),
    CANCELED(BillingClient.BillingResponseCode.USER_CANCELED),
    SERVICE_UNAVAILABLE(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE),
    BILLING_UNAVAILABLE(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE),
    ITEM_UNAVAILABLE(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE),
    DEVELOPER_ERROR(BillingClient.BillingResponseCode.DEVELOPER_ERROR),
    ERROR(BillingClient.BillingResponseCode.ERROR),
    ITEM_ALREADY_OWNED(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED),
    ITEM_NOT_OWNED(BillingClient.BillingResponseCode.ITEM_NOT_OWNED),
    /**
     * FAILED is what preCheckPurchaseResult returns for a null billing result and for codes that
     * no other constant holds.
     */
    FAILED(-100);

    companion object {
        /**
         * Built once from all constants, keyed by value; if two constants ever shared a value,
         * associateBy would keep the later one.
         */
        private val map = PurchasePreCheckResult.values().associateBy(
            PurchasePreCheckResult::value
        )

        fun fromInt(type: Int): PurchasePreCheckResult {
            return map[type] ?: FAILED
        }
    }
}
