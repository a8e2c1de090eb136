/*
 * Exposes font size and metrics: capHeight is the negated top and lineHeight is bottom minus top
 * plus leading, so top -20, bottom 5 and leading 2 give 20 and 27.
 */
package fi.selbenix.maggio.library.n3k

data class EvaluationNamespaceFontInfoWrapper(val textStyle: DisplayTextStyle) : EvaluationNamespace {
    override operator fun get(name: String): Any? {
        return when (name) {
            "pointSize" -> this.textStyle.font.fontDescriptor.size
            "capHeight" -> this.textStyle.font.metrics.let { -it.top }
            "lineHeight" -> this.textStyle.font.metrics.let { it.bottom - it.top + it.leading }
            else -> null
        }
    }
}
