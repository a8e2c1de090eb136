/*
 * Pairs a title font with default button styling, which is nested under the JSON key
 * default_button.
 */
package fi.selbenix.maggio.library.ui.config

import com.google.gson.annotations.SerializedName

import fi.selbenix.common.appconfig.FontConfig

data class LatestIssueDisplayConfig(
    @SerializedName("title") val title: FontConfig,
    @SerializedName("default_button") val defaultButton: ButtonDisplayConfig
)
