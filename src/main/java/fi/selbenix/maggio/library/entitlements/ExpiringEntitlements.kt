/*
 * Wraps worker entitlements with an expiry date that is never null, so callers can tell whether
 * they are stale. fromResponse copies a worker response and fills a missing expiry relative to the
 * moment of the call. It passes the jwt through ifNotNullOrBlank into a nullable slot and does not
 * carry refreshedToken over. hasExpired reads the clock on every access, so the same object can
 * flip from valid to expired. Equality, hashing and string output cover all six properties.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.common.appconfig.AlertDescription
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.maggio.library.util.days
import java.util.Date

data class ExpiringEntitlements(
    val entitlements: AccessEntitlements,
    val expiryDate: Date,
    val jwt: String?,
    val analytics: AnalyticsEntitlements?,
    val analyticsData: Map<*, *>?,
    val alerts: List<AlertDescription>
) {
    companion object {
        /**
         * Because a missing expiry is derived from the current time, converting the same
         * expiry-less response twice at different moments gives objects that are not equal.
         */
        fun fromResponse(response: EntitlementsWorkerResponse): ExpiringEntitlements =
            ExpiringEntitlements(
                entitlements = response.entitlements,
                // Without an expiry in the response, entitlements are valid for one day
                expiryDate = response.expiryDate ?: Date(Date().time + days(1L)),
                jwt = response.jwt.ifNotNullOrBlank(),
                analytics = response.analytics,
                analyticsData = response.analyticsData,
                alerts = response.alerts
            )
    }

    /**
     * This uses a strict before check, so an expiry equal to the current millisecond still counts
     * as not expired.
     */
    val hasExpired: Boolean
        get() = expiryDate.before(Date())

    override fun toString(): String {
        return "ExpiringEntitlements(entitlements=$entitlements, " +
            "expiryDate=$expiryDate, " +
            "jwt=$jwt, " +
            "analytics=$analytics, " +
            "analyticsData=$analyticsData, " +
            "alerts=$alerts)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ExpiringEntitlements) return false
        if (entitlements != other.entitlements) return false
        if (expiryDate != other.expiryDate) return false
        if (jwt != other.jwt) return false
        if (analytics != other.analytics) return false
        if (analyticsData != other.analyticsData) return false
        if (alerts != other.alerts) return false

        return true
    }

    override fun hashCode(): Int {
        var result = entitlements.hashCode()
        // expiryDate is non-null here, so it is hashed directly without the 0 fallback used for
        // nullable properties.
        result = 31 * result + expiryDate.hashCode()
        result = 31 * result + (jwt?.hashCode() ?: 0)
        result = 31 * result + (analytics?.hashCode() ?: 0)
        result = 31 * result + (analyticsData?.hashCode() ?: 0)
        result = 31 * result + alerts.hashCode()
        return result
    }
}
