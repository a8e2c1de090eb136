/*
 * Holds one colour int for light mode and one for dark mode. It converts to and from configuration
 * colour types, and color() picks the value for a ColorMode.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.n3k.ColorVariants

data class DisplayColorVariants(
        val light: Int,
        val dark: Int
) {
    companion object {
        /**
         * Both values are 0.
         */
        val clear = DisplayColorVariants(0, 0)

        fun specColors(variants: ColorVariants): DisplayColorVariants {
            return DisplayColorVariants(light = variants.light.asColorInt, dark = variants.dark.asColorInt)
        }

        /**
         * A null group gives null rather than clear, so callers can tell an absent group from a
         * transparent one.
         */
        fun fromColorGroup(colors: ColorGroup?): DisplayColorVariants? {
            return if (colors == null) {
                null
            } else {
                val light = colors.light
                val dark= colors.dark
                DisplayColorVariants(light = light, dark = dark)
            }
        }

        fun single(color: Int): DisplayColorVariants {
            return DisplayColorVariants(light = color, dark = color)
        }
    }

    /**
     * The when covers both ColorMode values, so every mode maps to exactly one stored colour.
     */
    fun color(mode: ColorMode): Int {
        return when (mode) {
            ColorMode.LIGHT -> light
            ColorMode.DARK -> dark
        }
    }

    fun toColorGroup(): ColorGroup {
        return ColorGroup(light = light, dark = dark)
    }
}
