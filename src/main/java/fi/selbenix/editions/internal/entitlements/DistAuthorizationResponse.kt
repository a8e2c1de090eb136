/*
 * Carries the fields of an authorization reply. DistAuthorizationResponseProcessor stores some of
 * them and derives its Result from authenticated and loginCredentialsAuthorized.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.editions.internal.model.AlertConfiguration
import fi.selbenix.editions.internal.model.ProductAccessInformation

import org.json.JSONObject

internal data class DistAuthorizationResponse(
    val authorization: DistAuthorization?,
    val token: String?,
    val maggioBearerToken: String?,
    val loginCredentialsAuthorized: Boolean,
    val authenticated: Boolean,
    val productAccessInformation: ProductAccessInformation?,
    val userDisplayName: String?,
    val analyticsAttributes: JSONObject?,
    val alertDescription: AlertConfiguration?,
)
