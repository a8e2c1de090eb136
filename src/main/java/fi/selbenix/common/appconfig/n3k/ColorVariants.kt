package fi.selbenix.common.appconfig.n3k

/**
 * Both modes are required; use single when the two colors are the same.
 */
data class ColorVariants(
    val light: Color,
    val dark: Color,
) {
    companion object {
        /**
         * Creates a `ColorVariants` instance that has both light mode and dark mode colors set
         * for the same value
         */
        fun single(color: Color) = ColorVariants(color, color)
    }
}
