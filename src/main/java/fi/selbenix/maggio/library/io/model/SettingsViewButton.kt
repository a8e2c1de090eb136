/*
 * Settings screen button read through Gson field names, exposing its raw type string as an enum
 * and its optional logged-in flag as a plain Boolean.
 */
package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

data class SettingsViewButton(
    val title: String,
    @SerializedName("type") private val _type: String,
    val url: String?,
    val asset: String?,
    @SerializedName("logged_in_only") private val _loggedInOnly: Boolean?
) {
    /**
     * Any other string, such as "webview", maps to UNKNOWN.
     */
    val type
        get(): Type = when (_type) {
            "external_url" -> Type.EXTERNAL_URL
            "html_asset" -> Type.HTML_ASSET
            else -> Type.UNKNOWN
        }

    /**
     * An absent flag counts as false.
     */
    val loggedInOnly
        get(): Boolean = if (_loggedInOnly == null) false else _loggedInOnly

    enum class Type {
        EXTERNAL_URL,
        HTML_ASSET,
        UNKNOWN,
    }
}
