/*
 * Title and text of a paywall, filled by Gson from the JSON keys "title" and "text".
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

data class NoNewsAccessPaywallConfiguration (
    @SerializedName("title")
    val title: String,

    @SerializedName("text")
    val text: String
)
