/*
 * Holds one colour group that tints the reader's active spread.
 */
package fi.selbenix.maggio.library.ui.config.colors

import fi.selbenix.common.appconfig.ColorGroup

data class ReaderColorConfiguration(
    val activeSpreadTintColor: ColorGroup,
)
