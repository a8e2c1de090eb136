/*
 * Pairs one ButtonConfig for the selected state with one for the unselected state.
 */
package fi.selbenix.maggio.library.ui.config

data class ToggleButtonConfig(
    val selected: ButtonConfig,
    val unselected: ButtonConfig
)
