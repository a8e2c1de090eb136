/*
 * Gson model for one settings group: its buttons in list order, plus an optional title and
 * optional shared button styling.
 */
package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.ui.config.ButtonDisplayConfig

data class SettingsViewGroup(
    @SerializedName("buttons")
    val buttons: List<SettingsViewButton>,

    @SerializedName("title")
    val title: String?,

    @SerializedName("button_display_config")
    val buttonDisplayConfig: ButtonDisplayConfig?
)
