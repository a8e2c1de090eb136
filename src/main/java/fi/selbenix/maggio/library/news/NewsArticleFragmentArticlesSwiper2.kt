/*
 * Supplies the swiper with a growing list of article and slot-ad entries, starting from one
 * article with an empty section name, and appends batches from sequenceSource when the reader
 * nears the end. The current list lives in a three-variant state, and WaitingForMoreEntries blocks
 * a second fetch until the coroutine launched in scope stores the longer list as HasEntries. Each
 * change is reported through sendEvent as an EntriesAdded or EntryRemoved event followed by
 * StateUpdated.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class NewsArticleFragmentArticlesSwiper2(val sequenceSource: NewsArticleSequenceSource, initialArticle: NewsArticleIdentification, val scope: CoroutineScope) :
    NewsArticleFragmentArticles {

    /**
     * Receives every event; until it is replaced, the no-op default discards them.
     */
    var sendEvent: (NewsArticleFragmentArticles.Event) -> Unit = {}
    private var state: State = State.Initial(
        listOf(NewsArticleFragmentArticles.SwiperEntry.Article(initialArticle, "")),
        null
    )

    override fun entries(): List<NewsArticleFragmentArticles.SwiperEntry> {
        return when (val state = state) {
            is State.HasEntries -> state.entries
            is State.Initial -> state.entries
            is State.WaitingForMoreEntries -> state.entries
        }
    }

    override fun didShowEntryAt(index: Int) {
        val entries = entries()
        // Fetches only when one of the last two entries is shown: with 5 entries, indexes 3 and 4
        // call readNextBatch and index 2 does not; with an empty list any non-negative index
        // fetches.
        if (index < entries.size - 2) {
            return
        }

        readNextBatch()
    }

    override fun tabIdForArticle(article: NewsArticle): String? {
        return null
    }

    override fun removeEntry(index: Int) {
        // Removal runs in a launched coroutine, so entries() may still include the entry right
        // after this returns.
        scope.launch { removeEntryAt(index) }
    }

    override val sections: List<TocViewEntry> = emptyList()

    override val managesAds: Boolean = true

    sealed class State {
        data class Initial(val entries: List<NewsArticleFragmentArticles.SwiperEntry>, val latestVisibleArticle: NewsArticleIdentification?) : State()
        data class HasEntries(val entries: List<NewsArticleFragmentArticles.SwiperEntry>, val latestVisibleArticle: NewsArticleIdentification?) : State()
        data class WaitingForMoreEntries(val entries: List<NewsArticleFragmentArticles.SwiperEntry>, val latestVisibleArticle: NewsArticleIdentification?) : State()
    }

    private fun readNextBatch() {
        // Moves to WaitingForMoreEntries before launching, so a call made while already waiting
        // returns without starting a second fetch.
        state = when (val state = state) {
            is State.Initial -> State.WaitingForMoreEntries(state.entries, state.latestVisibleArticle)
            is State.HasEntries -> State.WaitingForMoreEntries(state.entries, state.latestVisibleArticle)
            is State.WaitingForMoreEntries -> return
        }

        scope.launch {
            val articles = sequenceSource.nextBatch()
            // State is read only after the batch arrives; in the Initial and HasEntries cases the
            // batch is only logged as unexpected and dropped.
            when (val state = state) {
                is State.Initial, is State.HasEntries -> Log.error("Unexpected state $state")
                is State.WaitingForMoreEntries -> {
                    val newEntries: MutableList<NewsArticleFragmentArticles.SwiperEntry> = mutableListOf()
                    for (article in articles) {
                        newEntries += NewsArticleFragmentArticles.SwiperEntry.Article(NewsArticleIdentification(article.publisherId, article.contentHash), article.topSectionName ?: "")
                        // An article with an ad slot name is followed by a SlotAd entry, so two
                        // articles where only the first has a slot yield three entries.
                        if (article.adSlotName != null) {
                            newEntries += NewsArticleFragmentArticles.SwiperEntry.SlotAd(article.adSlotName!!)
                        }
                    }

                    // With 4 old entries and 3 new ones, EntriesAdded carries 4 until 7.
                    val oldCount = state.entries.count()
                    val allEntries = state.entries + newEntries
                    val newCount = allEntries.count()

                    val newState = State.HasEntries(allEntries, state.latestVisibleArticle)

                    // The new state is stored before EntriesAdded is sent, so a listener calling
                    // entries() during this event sees the added entries.
                    this@NewsArticleFragmentArticlesSwiper2.state = newState
                    sendEvent(NewsArticleFragmentArticles.Event.EntriesAdded(oldCount until newCount))

                    sendEvent(NewsArticleFragmentArticles.Event.StateUpdated)
                }
            }


        }

    }

    private fun removeEntryAt(index: Int) {
        // An index outside the current entries makes removeAt throw inside the launched coroutine.
        val remainingEntries = entries().toMutableList()
        remainingEntries.removeAt(index)

        // EntryRemoved is sent before the state changes, so entries() called during this event
        // still holds the removed entry.
        sendEvent(NewsArticleFragmentArticles.Event.EntryRemoved(index))

        val oldState = state
        // Keeps the current variant, so a fetch still pending appends its batch to the shortened
        // list.
        state = when (oldState) {
            is State.HasEntries -> State.HasEntries(remainingEntries, oldState.latestVisibleArticle)
            is State.Initial -> State.Initial(remainingEntries, oldState.latestVisibleArticle)
            is State.WaitingForMoreEntries -> State.WaitingForMoreEntries(
                remainingEntries,
                oldState.latestVisibleArticle
            )
        }
        sendEvent(NewsArticleFragmentArticles.Event.StateUpdated)
    }
}
