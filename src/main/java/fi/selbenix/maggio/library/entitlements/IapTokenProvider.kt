package fi.selbenix.maggio.library.entitlements

/**
 * Supplies the signed token the purchase verification returned, or null.
 */
interface IapTokenProvider {
    /**
     * Callers must handle null; a token is not guaranteed.
     */
    fun getSignedToken(): String?
}
