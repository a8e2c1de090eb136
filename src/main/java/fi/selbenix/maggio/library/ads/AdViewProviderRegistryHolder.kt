package fi.selbenix.maggio.library.ads

/**
 * The process-wide registry of banner ad providers.
 */
object AdViewProviderRegistryHolder {
    /**
     * Created once, on first use, and shared by every caller in the process.
     */
    val adViewProviderRegistry = AdViewProviderRegistry()
}
