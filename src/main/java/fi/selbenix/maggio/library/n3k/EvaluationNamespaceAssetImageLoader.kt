/*
 * Resolves a name to an asset image wrapped with the scaler for size lookups, or to null when no
 * such image exists.
 */
package fi.selbenix.maggio.library.n3k

internal data class EvaluationNamespaceAssetImageLoader(val assetAccess: AssetAccess, val valueScaler: ValueScaler) : EvaluationNamespace {
    override operator fun get(name: String): Any? {
        val drawable = assetAccess.image(name) ?: return null
        return EvaluationNamespaceDrawableWrapper(drawable, valueScaler)
    }
}
