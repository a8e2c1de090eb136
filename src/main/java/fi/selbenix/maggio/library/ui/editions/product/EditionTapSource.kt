package fi.selbenix.maggio.library.ui.editions.product

import fi.selbenix.editions.Edition

import kotlinx.coroutines.flow.SharedFlow

/**
 * A list or view whose edition covers can be tapped; each tap emits the tapped edition.
 */
interface EditionTapSource {
    /**
     * Shared, so several collectors can each observe the same taps.
     */
    val editionTappedFlow: SharedFlow<Edition>
}
