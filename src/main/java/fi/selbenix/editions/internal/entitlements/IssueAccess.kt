package fi.selbenix.editions.internal.entitlements

/**
 * Whether the user may read an issue or product; UNKNOWN until the provider has an answer.
 * [stringValue] is the form handed to the paywall pages.
 */
enum class IssueAccess(val stringValue: String) {
    /**
     * The string values must match what the paywall pages expect.
     */
    HAS_ACCESS("access"),
    NO_ACCESS("no_access"),
    UNKNOWN("unknown"),
}
