/*
 * Padding given as one value for every side, a vertical and horizontal pair, or separate top,
 * right, bottom and left values; the as-accessors return the matching case or null.
 */
package fi.selbenix.common.appconfig.n3k

sealed class ElementPadding {
    data class Single(val padding: ParsedPadding): ElementPadding()

    data class Directional(
        val vertical: ParsedPadding,
        val horizontal: ParsedPadding,
    ) : ElementPadding()

    data class AllSides(
        val top: ParsedPadding,
        val right: ParsedPadding,
        val bottom: ParsedPadding,
        val left: ParsedPadding
    ) : ElementPadding()

    val asSingle: Single? get() = this as? Single
    val asDirectional: Directional? get() = this as? Directional
    val asAllSides: AllSides? get() = this as? AllSides
}
