package fi.selbenix.editions

import java.util.UUID

/**
 * Reports how much storage downloaded editions take.
 */
public interface EditionsDiskUsageProvider {
    /**
     * Sizes arrive through the callback, counted in bytes.
     */
    public fun diskUsageByDownloadedEdition(editionId: UUID, callback: (sizeInBytes: Long) -> Unit)

    public fun totalDiskUsageByDownloadedEditionsInBytes(callback: (sizeInBytes: Long) -> Unit)
}
