/*
 * Gson data model for the JSON that configures a settings view. The top-level object holds an
 * optional display section and optional extra groups. The display section nests a groups-title
 * font, per-key button and toggle styles, and a set of view colors.
 */
package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.FontConfig
import fi.selbenix.maggio.library.ui.config.ButtonDisplayConfig

/**
 * Both fields are nullable, so a payload may leave out display styling or extra groups entirely.
 */
data class SettingsViewConfiguration(
    @SerializedName("display_config")
    val displayConfig: DisplayConfig?,

    @SerializedName("extra_groups")
    val extraGroups: List<SettingsViewGroup>?
) {
    /**
     * Buttons and toggles are maps keyed by string, so looking up a key that is not in the JSON
     * gives null.
     */
    data class DisplayConfig(
        @SerializedName("groups_title_font")
        val groupsTitleFont: FontConfig,

        @SerializedName("buttons")
        val buttons: Map<String, ButtonDisplayConfig>,

        @SerializedName("toggles")
        val toggles: Map<String, ToggleDisplayConfig>,

        @SerializedName("colors")
        val colors: Colors
    )

    data class Colors(
        @SerializedName("background")
        val background: ColorGroup,

        @SerializedName("groups_background")
        val groupsBackground: ColorGroup,

        @SerializedName("groups_border")
        val groupsBorder: ColorGroup,

        @SerializedName("groups_title")
        val groupsTitle: ColorGroup,

        @SerializedName("help_text")
        val helpText: ColorGroup
    )

    /**
     * Styling for one toggle entry, stored as a value of DisplayConfig.toggles.
     */
    data class ToggleDisplayConfig(
        @SerializedName("font")
        val font: FontConfig,

        @SerializedName("selection_color")
        val selectionColor: ColorGroup
    )
}
