/*
 * Holds a privacy policy prompt read by Gson; its title and button text stay private and reach
 * callers only through consentUIConfig.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

data class PrivacyPolicyPrompt(
    @SerializedName("title")
    private val title: String,
    @SerializedName("change_button_title")
    private val changeButtonTitle: String,
    @SerializedName("file_name")
    val fileName: String,
    @SerializedName("version")
    val version: Int
) {
    /**
     * Built anew on each read, so every access returns a fresh instance.
     */
    val consentUIConfig: PrivacyPolicyChangeConsentUIConfig
        get() = PrivacyPolicyChangeConsentUIConfig(
            title,
            changeButtonTitle
        )
}
