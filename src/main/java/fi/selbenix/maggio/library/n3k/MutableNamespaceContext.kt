/*
 * Bundles the services used for evaluating expressions, with a namespace that can be replaced
 * after construction.
 */
package fi.selbenix.maggio.library.n3k

public data class MutableNamespaceContext(
    override val assetAccess: AssetAccess,
    override val dateFormatters: DateFormatters,
    override val fonts: Fonts,
    override val scaler: ValueScaler,
    override var namespace: EvaluationNamespace,
    override val typefaceMetrics: TypefaceMetrics
) : EvaluationContext
