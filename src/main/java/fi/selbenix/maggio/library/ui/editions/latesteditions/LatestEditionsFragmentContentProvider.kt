package fi.selbenix.maggio.library.ui.editions.latesteditions

import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.editions.EditionsStandalone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Provides latest editions content organized into three categories.
 *
 * Every update from [EditionsStandalone.updateFlow] re-fetches the latest edition of each
 * configured product and emits a [LatestEditionsContent] to [contentFlow].
 *
 * @param config Configuration for latest editions fragment.
 * @param editionsStandalone Instance to observe editions updates from.
 * @param scope Scope used for internal coroutine work.
 */
class LatestEditionsFragmentContentProvider(
    private val config: LatestEditionsFragmentConfig,
    private val editionsStandalone: EditionsStandalone,
    private val scope: CoroutineScope,
) {

    /**
     * With no replay, a collector that subscribes after an emission misses it and waits for the
     * next update.
     */
    private val contentMutableFlow = MutableSharedFlow<LatestEditionsContent>()
    val contentFlow: SharedFlow<LatestEditionsContent> = contentMutableFlow.asSharedFlow()

    private var updateJob: Job? = null

    init {
        editionsStandalone.updateFlow
            .onEach {
                // Every update re-fetches all configured products, even ones the update did not
                // touch.
                updateContent()
            }.launchIn(scope)
    }

    // Latest edition of the product, or null if the product has none or the fetch failed
    private suspend fun latestEditionForProduct(productId: String): Edition? = suspendCoroutine { continuation ->
        editionsStandalone.editions.editionProvider.editions(listOf(productId)).next { result ->
            continuation.resume(result.getOrNull()?.editions?.firstOrNull())
        }
    }

    private fun updateContent() {
        // Each update launches its own coroutine and cancels the previous one, so an older run
        // does not emit after a newer one has started.
        updateJob?.cancel()
        updateJob = scope.launch {
            // Products are fetched one after another, and those with no edition or a failed fetch
            // are dropped rather than leaving a gap.
            val mainEditions = config.mainProducts.mapNotNull { productId ->
                latestEditionForProduct(productId)
            }

            // Section2: products with publish date filtering
            val publishDateEditions = config.publishDateAdditionalSecondaryProducts
                ?.mapNotNull { productId ->
                    latestEditionForProduct(productId)
                } ?: emptyList()

            // Section3
            val secondaryEditions = config.secondaryProducts
                ?.mapNotNull { productId ->
                    latestEditionForProduct(productId)
                } ?: emptyList()

            // The date is read once per update, so every edition in this run is compared against
            // the same day even if the run crosses midnight.
            val now = Date()
            // TimeZone.getTimeZone returns GMT for an unrecognised ID, so a misspelt timezone
            // silently compares in GMT rather than failing.
            val timeZone = TimeZone.getTimeZone(config.publishDateTimezone ?: "UTC")
            val calendar = GregorianCalendar(timeZone)
            calendar.time = now
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_MONTH)

            // Keep only editions published on the current date in the configured timezone
            val publishDateFilteredEditions = publishDateEditions.filter { edition ->
                val editionCalendar = GregorianCalendar(timeZone)
                // Both calendars use the same timezone, so an edition at 23:30 UTC counts as the
                // next day when the zone is Europe/Helsinki.
                editionCalendar.time = edition.date
                editionCalendar.get(Calendar.YEAR) == year &&
                    editionCalendar.get(Calendar.MONTH) == month &&
                    editionCalendar.get(Calendar.DAY_OF_MONTH) == day
            }

            ensureActive()
            contentMutableFlow.emit(
                LatestEditionsContent(
                    mainEditions,
                    publishDateFilteredEditions,
                    secondaryEditions
                )
            )
        }
    }
}
