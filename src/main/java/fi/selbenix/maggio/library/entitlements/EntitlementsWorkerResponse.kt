/*
 * Holds one parsed entitlements payload and builds it from a raw string through the companion
 * factory. The response factory hands the string to
 * EntitlementsWorkerResponseKt.entitlementsWorkerResponse for parsing. If parsing throws, it logs
 * the exception and returns null, so every caller must handle a null result. Equality, hashing and
 * string output are written out by hand over all seven properties in declaration order.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.AlertDescription
import java.util.Date

data class EntitlementsWorkerResponse(
    val entitlements: AccessEntitlements,
    val expiryDate: Date?,
    val refreshedToken: String?,
    val jwt: String,
    val analytics: AnalyticsEntitlements?,
    val analyticsData: Map<*, *>?,
    val alerts: List<AlertDescription>
) {
    companion object {
        /**
         * Any Exception thrown while parsing is logged and becomes null instead of reaching the
         * caller; Error subclasses are not caught and still propagate.
         */
        fun response(data: String): EntitlementsWorkerResponse? = try {
            EntitlementsWorkerResponseKt.entitlementsWorkerResponse(data)
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

    override fun toString(): String {
        return "EntitlementsWorkerResponse(entitlements=$entitlements, " +
            "expiryDate=$expiryDate, " +
            "refreshedToken=$refreshedToken, " +
            "jwt=$jwt, " +
            "analytics=$analytics, " +
            "analyticsData=$analyticsData, " +
            "alerts=$alerts)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EntitlementsWorkerResponse) return false
        if (entitlements != other.entitlements) return false
        if (expiryDate != other.expiryDate) return false
        if (refreshedToken != other.refreshedToken) return false
        if (jwt != other.jwt) return false
        if (analytics != other.analytics) return false
        if (analyticsData != other.analyticsData) return false
        if (alerts != other.alerts) return false

        return true
    }

    /**
     * Each step multiplies the running total by 31 before adding the next property, so the same
     * values in a different order hash differently. Null properties add 0, which keeps the hash
     * consistent with equals.
     */
    override fun hashCode(): Int {
        var result = entitlements.hashCode()
        result = 31 * result + (expiryDate?.hashCode() ?: 0)
        result = 31 * result + (refreshedToken?.hashCode() ?: 0)
        result = 31 * result + jwt.hashCode()
        result = 31 * result + (analytics?.hashCode() ?: 0)
        result = 31 * result + (analyticsData?.hashCode() ?: 0)
        result = 31 * result + alerts.hashCode()
        return result
    }
}
