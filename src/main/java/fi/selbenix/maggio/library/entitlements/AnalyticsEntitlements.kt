package fi.selbenix.maggio.library.entitlements

/**
 * The "analytics" object of an entitlements worker response: the publisher's product identifiers
 * of the user (sorted) and the user's address, when given.
 */
data class AnalyticsEntitlements(
    val publisherExternalUserProductIdentifiers: Array<String>,
    val publisherExternalUserAddress: Map<String, String>?,
) {
    /**
     * A data class would compare arrays by identity, so equals and hashCode use their content
     * instead. Order counts: ["a", "b"] differs from ["b", "a"].
     */
    override fun equals(other: Any?): Boolean =
        other is AnalyticsEntitlements &&
            publisherExternalUserProductIdentifiers.contentEquals(other.publisherExternalUserProductIdentifiers) &&
            publisherExternalUserAddress == other.publisherExternalUserAddress

    override fun hashCode(): Int =
        31 * publisherExternalUserProductIdentifiers.contentHashCode() + (publisherExternalUserAddress?.hashCode() ?: 0)
}
