/*
 * Gson target for the endpoint's reply: the new token, plus an optional analytics map that is
 * stored and republished.
 */
package fi.selbenix.maggio.library.entitlements

import com.google.gson.annotations.SerializedName

internal data class EntitlementsResponse(
    @SerializedName("token") val token: String,
    @SerializedName("analytics_data") val analyticsData: Map<*, *>?
)
