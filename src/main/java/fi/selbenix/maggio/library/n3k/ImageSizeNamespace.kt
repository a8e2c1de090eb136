package fi.selbenix.maggio.library.n3k

/**
 * Puts the available image size into an evaluation namespace.
 */
internal class ImageSizeNamespace(
    private val availableHeight: Double?,
    private val availableWidth: Double,
) : (MutableMap<String, Any?>) -> Unit {
    override fun invoke(ns: MutableMap<String, Any?>) {
        // The availableHeight key is left unset, rather than set to null, when height is
        // unbounded.
        availableHeight?.let {
            ns["availableHeight"] = it
        }
        ns["availableWidth"] = availableWidth
    }
}
