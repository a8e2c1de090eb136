/*
 * Describes one edition's download: progress value, state, and a callback the tap handler invokes
 * to cancel it.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.Edition

data class EditionDownloadInformation(
    val edition: Edition,
    val progress: Float,
    val state: EditionDownloadState,
    val cancelCallback: () -> Unit,
)
