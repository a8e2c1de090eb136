/*
 * Builds an endpoint from a URL string and an optional method name, falling back to POST when the
 * name is null, blank or not recognised.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.common.Log
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

/**
 * An Entitlements endpoint contains the URL to fetch from and also defines which method to use.
 */
data class EntitlementsEndpoint(
        val url: URL,
        val method: URLDownload.RequestMethod
) {
    companion object {
        fun create(url: String, method: String?): EntitlementsEndpoint {
            // URL(url) is not wrapped in runCatching, so a malformed URL string throws out of
            // create, unlike a bad method name.
            return EntitlementsEndpoint(
                    url = URL(url),
                    method = method.ifNotNullOrBlank()?.let { string ->
                        runCatching {
                            URLDownload.RequestMethod.fromString(string)
                        }.onFailure {
                            Log.warn(it)
                        }.getOrNull()
                    } ?: URLDownload.RequestMethod.POST
            )
        }
    }
}
