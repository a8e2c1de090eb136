/*
 * Defines the sealed set of settings row kinds. Each subclass passes its SettingsItemType to the
 * base constructor, so itemType always matches the subclass.
 */
package fi.selbenix.maggio.library.ui

import android.text.SpannableString

/**
 * In groups and toggles, uiConfig defaults to null, meaning the item has no styling override.
 */
sealed class SettingsViewModelItem(val itemType: SettingsItemType) {
  /**
   * Group of buttons
   */
  data class ButtonGroup(
    val title: String?,
    val buttons: List<SettingsButton>,
    val uiConfig: UiConfig? = null
  ): SettingsViewModelItem(SettingsItemType.BUTTON_GROUP)

  /**
   * Toggle
   */
  data class Toggle(
    val title: String,
    val description: String,
    val toggleStrings: List<String>,
    val selectedIndex: Int,
    val toggleType: ToggleType,
    val uiConfig: UiConfig? = null
  ): SettingsViewModelItem(SettingsItemType.TOGGLE)

  /**
   * App version information
   */
  data class AppVersion(val text: SpannableString, val button: SettingsButton.AppVersion = SettingsButton.AppVersion()): SettingsViewModelItem(SettingsItemType.APP_VERSION)
}
