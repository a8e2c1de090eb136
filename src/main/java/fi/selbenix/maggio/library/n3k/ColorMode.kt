package fi.selbenix.maggio.library.n3k

import android.content.Context
import android.content.res.Configuration

/** Which of a color's variants is shown. */
enum class ColorMode {
    LIGHT,
    DARK,
}

/** The color mode of the context's current night-mode configuration. */
fun Context.colorMode(): ColorMode =
    if (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
        // Only the night bits of uiMode are compared, so an undefined night mode counts as light.
        ColorMode.DARK
    } else {
        ColorMode.LIGHT
    }
