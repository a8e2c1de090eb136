package fi.selbenix.maggio.library.entitlements

/**
 * Supplies the stored basic Authorization value ("Basic ..."), or null when the user signed in
 * otherwise or not at all.
 */
interface BasicAuthGateway {
    /**
     * The whole header value, scheme prefix included.
     */
    val basicAuth: String?
}
