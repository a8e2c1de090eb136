/*
 * Styles a Button from either a ButtonDisplayConfig or a ButtonUiConfig. Both public overloads
 * reduce their input to a typeface, a size, a text colour, a background and a caps flag, then pass
 * these to one private function that sets them on the button. The display config version resolves
 * its colours for the button context's current theme and builds a rounded bordered background from
 * dimension resources, while the UI config values are used as they are.
 */
package fi.selbenix.maggio.library.ui.config

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.widget.Button
import fi.selbenix.maggio.library.assetpacks.typeface
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.ButtonUiConfig
import fi.selbenix.maggio.library.ui.createRoundBorderBackground

/**
 * Every call builds a new background drawable, and its colours are fixed to the theme active at
 * the time of the call.
 */
fun configureButtonStyle(button: Button, buttonDisplayConfig: ButtonDisplayConfig) {
    configureButtonStyle(
        button = button,
        typeface = typeface(buttonDisplayConfig.font.name),
        size = buttonDisplayConfig.font.size,
        textColor = buttonDisplayConfig.textColor.colorForCurrentTheme(button.context),
        background = createRoundBorderBackground(
            button.resources.getDimension(R.dimen.m_button_corner_radius),
            buttonDisplayConfig.backgroundColor.colorForCurrentTheme(button.context),
            button.resources.getDimension(R.dimen.m_button_stroke_width),
            buttonDisplayConfig.borderColor.colorForCurrentTheme(button.context)
        ),
        allCaps = buttonDisplayConfig.allCaps
    )
}

fun configureButtonStyle(button: Button, buttonUiConfig: ButtonUiConfig) {
   configureButtonStyle(
       button = button,
       typeface = buttonUiConfig.font.typeface,
       size = buttonUiConfig.font.size,
       textColor = buttonUiConfig.textColor,
       background = buttonUiConfig.background,
       allCaps = buttonUiConfig.isAllCaps,
   )
}

private fun configureButtonStyle(button: Button, typeface: Typeface?, size: Float, textColor: Int, background: Drawable?, allCaps: Boolean) {
    button.typeface = typeface
    // The size is taken in sp, so the user's font scale also applies.
    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
    button.setTextColor(textColor)
    button.background = background
    button.isAllCaps = allCaps
}
