/*
 * Builds and publishes the content model for a list of product tags. Every emission of the
 * standalone's update flow triggers a fresh query for the tagged editions. The first edition
 * becomes the latest, and the rest are grouped into date sections by a month-or-year rule. The
 * result, or null when there is nothing to show, is emitted on a shared flow with no replay, so
 * collectors only see emissions made after they subscribe.
 */
package fi.selbenix.maggio.library.ui.editions.product

import fi.selbenix.editions.Edition
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.editions.EditionsStandalone

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class EditionsProductFragmentContentProvider(
        private val productTags: List<String>,
        private val editionsStandalone: EditionsStandalone,
        private val lifecycleScope: CoroutineScope,
        localeContext: LocaleContext,
) {
    /**
     * The pattern strings double as section titles and grouping keys, and they are parsed back
     * into dates for sorting.
     */
    private val dateFormatterMonths = SimpleDateFormat("MMMM yyyy", localeContext.locale)
    private val dateFormatterYears = SimpleDateFormat("yyyy", localeContext.locale)

    internal val contentMutableFlow = MutableSharedFlow<EditionsProductModel?>()
    val contentFlow: SharedFlow<EditionsProductModel?> = contentMutableFlow.asSharedFlow()

    init {
        editionsStandalone.updateFlow
                .onEach {
                    updateContent()
                }
                .launchIn(lifecycleScope)
    }

    private fun createModel(editions: List<Edition>): EditionsProductModel? {
        if (editions.isEmpty()) return null

        // The first element is treated as the latest, so the ordering of the incoming list decides
        // which edition is featured.
        val latestEdition = editions.first()
        val remainingEditions = editions.drop(1)
        val sections = groupEditions(remainingEditions)

        return EditionsProductModel(latestEdition = latestEdition, sections = sections)
    }

    // Groups by month when months hold more than two editions on average, otherwise by year.
    private fun groupEditions(editions: List<Edition>): List<EditionsSection> {
        val sectionsByMonth = groupEditions(editions, dateFormatterMonths)
        // Integer division truncates the average. For example, 11 editions over 4 months gives 2,
        // so they are grouped by year, while 9 over 3 months gives 3, so they stay grouped by
        // month.
        if (sectionsByMonth.isEmpty() || editions.size / sectionsByMonth.size > 2) return sectionsByMonth
        return groupEditions(editions, dateFormatterYears)
    }

    private fun groupEditions(editions: List<Edition>, dateFormatter: SimpleDateFormat): List<EditionsSection> =
            editions.groupBy {
                dateFormatter.format(it.date)
            }.map {
                // The parsed key resolves to the start of its month or year, and the current date
                // is used if parsing fails.
                val date = dateFormatter.parse(it.key) ?: Date()
                EditionsSection(date, it.key, it.value)
            }.sortedByDescending { it.date }

    private fun updateContent() {
        editionsStandalone
                .editions
                .editionProvider
                .editions(productTags).next { result ->
                    result.getOrNull()
                            ?.editions
                            ?.let { editions ->
                                val model = createModel(editions)
                                // emit suspends, so it has to run in a launched coroutine from
                                // this callback.
                                lifecycleScope.launch {
                                    contentMutableFlow.emit(model)
                                }
                            }
                            ?: lifecycleScope.launch { contentMutableFlow.emit(null) }
                }
    }
}
