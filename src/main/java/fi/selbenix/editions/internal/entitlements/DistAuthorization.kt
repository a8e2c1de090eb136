/*
 * Holds an authorization blob with its entitlements and expiry time, and from returns null unless
 * all three inputs are non-null.
 */
package fi.selbenix.editions.internal.entitlements

import java.util.Date

data class DistAuthorization(
    val entitlements: IssueAccessEntitlements,
    val blob: String,
    val expires: Date,
) {

    /**
     * True only once the current time is strictly after expires.
     */
    val hasExpired: Boolean
        get() = Date().after(expires)

    companion object {
        fun from(
            entitlements: IssueAccessEntitlements?,
            blob: String?,
            expires: Date?
        ): DistAuthorization? {
            if (entitlements != null && blob != null && expires != null) {
                return DistAuthorization(entitlements, blob, expires)
            }

            return null
        }
    }

}
