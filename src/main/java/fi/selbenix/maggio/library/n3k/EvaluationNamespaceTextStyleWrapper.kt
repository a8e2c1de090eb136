/*
 * Answers "font" with a font-info wrapper for the same style, created once on first use and
 * reused; other names give null.
 */
package fi.selbenix.maggio.library.n3k

data class EvaluationNamespaceTextStyleWrapper(val textStyle: DisplayTextStyle) : EvaluationNamespace {
    val fontInfo by lazy { EvaluationNamespaceFontInfoWrapper(this.textStyle) }

    override operator fun get(name: String): Any? {
        return when (name) {
            "font" -> this.fontInfo
            else -> null
        }
    }
}
