/*
 * Holds privacy policy settings read by Gson, and because every field is nullable, a missing JSON
 * key leaves that field null.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

data class PrivacyPolicyConfiguration(
    @SerializedName("privacy_policy_prompt")
    val privacyPolicyPrompt: PrivacyPolicyPrompt?,
    @SerializedName("accepted_keys_by_default")
    val acceptedKeysByDefault: List<String>?,
    @SerializedName("skip_consent_modal_on_launch")
    val skipConsentModalOnLaunch: Boolean?
)
