package fi.selbenix.maggio.library.ui

import fi.selbenix.common.appconfig.ColorGroup

/**
 * UI view model for settings
 */
data class SettingsViewModel(
    val items: List<SettingsViewModelItem>,
    val backgroundColor: ColorGroup?,
    val uiDefaults: UiConfig
)
