package fi.selbenix.editions.internal.ads

/**
 * How ads are placed in an e-paper issue: as placed in the issue itself, or by the reader at run
 * time.
 */
enum class EpaperAdPlacementMode {
    PREPLACED,
    DYNAMIC,
}
