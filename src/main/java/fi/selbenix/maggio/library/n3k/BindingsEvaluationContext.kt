/*
 * An EvaluationContext that reuses another context's asset access, date formatters, fonts, scaler
 * and typeface metrics but supplies its own SplitNamespace. makeWithOverlayNames keeps the source
 * namespace beneath the given names; makeWithOnlyNames puts EmptyNamespace beneath them, so only
 * those names are present.
 */
package fi.selbenix.maggio.library.n3k

class BindingsEvaluationContext(
    override val assetAccess: AssetAccess,
    override val dateFormatters: DateFormatters,
    override val fonts: Fonts,
    override val scaler: ValueScaler,
    val splitNamespace: SplitNamespace,
    override val typefaceMetrics: TypefaceMetrics,
) : EvaluationContext {
    /**
     * Evaluation through this context resolves names via splitNamespace.
     */
    override val namespace: EvaluationNamespace
        get() = splitNamespace

    companion object {
        fun makeWithOnlyNames(context: EvaluationContext, onlyNames: Map<String, Any?>): BindingsEvaluationContext {
            return BindingsEvaluationContext(
                assetAccess = context.assetAccess,
                dateFormatters = context.dateFormatters,
                fonts = context.fonts,
                scaler = context.scaler,
                splitNamespace = SplitNamespace(EmptyNamespace.INSTANCE, onlyNames),
                typefaceMetrics = context.typefaceMetrics,
            )
        }

        fun makeWithOverlayNames(context: EvaluationContext, overlayNames: Map<String, Any?>): BindingsEvaluationContext {
            return BindingsEvaluationContext(
                assetAccess = context.assetAccess,
                dateFormatters = context.dateFormatters,
                fonts = context.fonts,
                scaler = context.scaler,
                splitNamespace = SplitNamespace(context.namespace, overlayNames),
                typefaceMetrics = context.typefaceMetrics,
            )
        }
    }
}
