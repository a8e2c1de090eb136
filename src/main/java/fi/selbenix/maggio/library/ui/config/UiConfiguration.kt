package fi.selbenix.maggio.library.ui.config

import android.content.Context

import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.io.AppConfigParser
import fi.selbenix.maggio.library.io.model.AppConfig

/**
 * The library's colours and tab bar styling from the app config. A config without them (or no config
 * yet) gets what the parser gives an empty config: the resource defaults.
 */
class UiConfiguration(private val context: Context, appConfig: AppConfig?) {
    /**
     * If either part is missing, both come from the parsed empty config, so custom colours are
     * dropped when only the UI part is absent.
     */
    private val config: AppConfig = appConfig
        ?.takeIf { it.colorsConfiguration != null && it.appUiConfiguration != null }
        ?: AppConfig().also { AppConfigParser(context).parse("{}", it) }

    val colorsConfiguration: ColorConfiguration = ColorConfiguration(context.resources, config.colorsConfiguration)

    val appUiConfiguration: AppUiConfiguration = config.appUiConfiguration

    /**
     * In pixels.
     */
    val tabBarSelectedIndicatorHeight: Float
        get() = Helpers.convertDpToPixels(context, appUiConfiguration.tabBarSelectedIndicatorHeightDP)

    /**
     * 1 (filled) when the normal or, for special, the purchase button colours have a background, 0
     * (outlined) when it is transparent.
     */
    fun getButtonStyle(special: Boolean): Int {
        val solid = if (special) colorsConfiguration.specialButtonIsSolid() else colorsConfiguration.normalButtonIsSolid()
        return if (solid) 1 else 0
    }
}
