package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

/**
 * The config's "debugging" settings: whether the networking layer sends its own network
 * analytics.
 */
data class DebuggingConfiguration(
    @SerializedName("enable_appdata_networking_analytics")
    val enableAppdataNetworkingAnalytics: Boolean = false,
)
