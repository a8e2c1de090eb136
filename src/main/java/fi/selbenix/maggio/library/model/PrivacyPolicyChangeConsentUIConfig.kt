/*
 * Holds the title and change button title strings that Gson reads for a privacy policy change
 * consent prompt.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

data class PrivacyPolicyChangeConsentUIConfig
    (
    @SerializedName("title")
    val title: String,
    @SerializedName("change_button_title")
    val changeButtonTitle: String
)
