/*
 * Gson model naming an asset and identifier to show at launch, with an optional legacy-flag field.
 */
package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

data class ShowOnLaunchConfiguration(
    @SerializedName("asset")
    val asset: String,

    @SerializedName("identifier")
    val identifier: String,

    @SerializedName("accept_legacy_welcome_screen_flag")
    private val _acceptLegacyFlag: Boolean?
) {
    /**
     * Reads the raw nullable field and treats an absent or null value as false.
     */
    val acceptLegacyFlag: Boolean
        get() = _acceptLegacyFlag ?: false
}
