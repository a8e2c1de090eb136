/*
 * Holds a subscription's period and store purchase details; both checks read the current clock
 * each time they are accessed.
 */
package fi.selbenix.maggio.library.entitlements

import java.util.Date

data class SubscriptionProduct(

    val productId: String,
    val start: Date,
    val end: Date,
    val purchaseToken: String,
    val orderId: String,
    val receipt: String,
    val originalPurchaseDate: Date
) {
    val hasExpired: Boolean
        get() = end.before(Date())

    /**
     * Both bounds are exclusive, so at exactly the end time isValid and hasExpired are both false.
     */
    val isValid: Boolean
        get() {
            val now = Date()
            return start.before(now) && end.after(now)
        }
}
