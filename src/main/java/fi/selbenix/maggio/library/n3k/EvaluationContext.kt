/*
 * Describes what expression evaluation reads: a namespace of names plus asset, scaling, font,
 * date-format and typeface services.
 */
package fi.selbenix.maggio.library.n3k

interface EvaluationContext {
    /**
     * Returns a new DefaultContext that keeps every service and reads names through a
     * ReadOnlySplitNamespace of the current namespace and the given names; the receiver is left
     * unchanged.
     */
    fun withOverlayNamespace(names: EvaluationNamespace): EvaluationContext =
        DefaultContext(
            assetAccess,
            dateFormatters,
            fonts,
            scaler,
            ReadOnlySplitNamespace(namespace, names),
            typefaceMetrics)
    val namespace: EvaluationNamespace
    val assetAccess: AssetAccess
    val scaler: ValueScaler
    val fonts: Fonts
    val dateFormatters: DateFormatters
    val typefaceMetrics: TypefaceMetrics
}
