/*
 * Holds the font, text colour, background drawable and all-caps flag used to style a button.
 */
package fi.selbenix.maggio.library.ui

import android.graphics.drawable.Drawable

data class ButtonUiConfig(val font: UiConfig.Font,
                                   val textColor: Int,
                                   val background: Drawable,
                                   val isAllCaps: Boolean)
