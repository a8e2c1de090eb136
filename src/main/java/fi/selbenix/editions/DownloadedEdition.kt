package fi.selbenix.editions

import java.util.Date
import java.util.UUID

/**
 * An edition that has been downloaded on the device.
 */
public data class DownloadedEdition(
    val id: UUID,
    val downloadedDate: Date
)
