/*
 * Shadow made of a light/dark colour pair, a blur radius and an offset.
 */
package fi.selbenix.maggio.library.n3k

data class DisplayShadow(
        val color: DisplayColorVariants,
        val radius: Double,
        val offset: Size
)
