/*
 * Immutable EvaluationContext bundling assets, date formatters, fonts, scaling, the namespace and
 * typeface metrics.
 */
package fi.selbenix.maggio.library.n3k

data class DefaultContext(
        override val assetAccess: AssetAccess,
        override val dateFormatters: DateFormatters,
        override val fonts: Fonts,
        override val scaler: ValueScaler,
        override val namespace: EvaluationNamespace,
        override val typefaceMetrics: TypefaceMetrics
): EvaluationContext
