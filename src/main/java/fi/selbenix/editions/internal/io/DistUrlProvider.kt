package fi.selbenix.editions.internal.io

import java.net.URL

/**
 * URLs of the distribution service's entitlement endpoints, built from the app config's server
 * name: a full http(s) URL is used as the base as is, a bare name goes into the default template.
 * The URLs throw until [configure] has run.
 */
object DistUrlProvider {
    /**
     * Reading this before configure throws UninitializedPropertyAccessException, which both URL
     * getters pass on to the caller.
     */
    private lateinit var baseUrl: String

    fun configure(baseUrl: String) {
        // A trailing slash is dropped so that the "/v4/..." paths appended below never produce a
        // double slash.
        this.baseUrl = baseUrl.formatEndpoint("https://appdata.vendor.example/dist/%s").removeSuffix("/")
    }

    /** Issue entitlements of the current user (authorization blob, product access, alert). */
    val authorizationUrl: URL
        get() = URL("$baseUrl/v4/issues_authorization")

    /** Download information (archive, metadata and keys) of a single issue. */
    val downloadInfoUrl: URL
        get() = URL("$baseUrl/v4/issue_download_info")
}
