/*
 * Pairs an edition with the exception, possibly null, from its failed download.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.Edition

data class EditionDownloadError(
    val edition: Edition,
    val error: Exception?,
)
