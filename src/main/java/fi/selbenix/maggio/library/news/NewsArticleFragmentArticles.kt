package fi.selbenix.maggio.library.news

/**
 * Used to abstract the fetching of articles and tables of contents from where they're stored.
 */
interface NewsArticleFragmentArticles {

    /**
     * Table of contents entries the fragment uses when computing tab bar state.
     */
    val sections: List<TocViewEntry>
    /**
     * When false, slot ad entries are never requested by the fragment.
     */
    val managesAds: Boolean

    /**
     * Removes the entry at this index from entries(); EntryRemoved describes how the swiper shifts
     * later entries.
     */
    fun removeEntry(index: Int)
    /**
     * Returns the id for the tab layout corresponding to [article]
     */
    fun tabIdForArticle(article: NewsArticle): String?

    /**
     * Signals to the implementer that the fragment used the [index]-th entry as reference point for
     * calculating the tab bar state.
     */
    fun didShowEntryAt(index: Int)

    /**
     * List of entries to supply to the swiper.
     */
    fun entries(): List<SwiperEntry>

    /**
     * Each swiper position is either an article or a named ad slot.
     */
    sealed class SwiperEntry {
        /**
         * A normal article.
         * @param article Identification for retrieving the feed article
         * @param topSectionName May be used to display a section label when deciding on ad visibility
         */
        data class Article(val article: NewsArticleIdentification, val topSectionName: String) :
                SwiperEntry()

        /**
         * A slot ad, will only be requested if [managesAds] is `true`
         */
        data class SlotAd(val slotName: String) : SwiperEntry()
    }

    /**
     * Notifications to the fragment about changes to entries() and tab state.
     */
    sealed class Event {
        /**
         * entries() has been updated. If the currently visible entry was at or after the start of
         * [indexes], it must not change index.
         */
        data class EntriesAdded(val indexes: IntRange) : Event()

        /**
         * [index] must be removed from the swiper if it was present. If an entry was present at a
         * higher index, it should be treated as if its index had been decremented. If no entry is
         * currently present at [index] to be shifted into it, then the shown entry index remains
         * the same whether it ends up being the onscreen entry or adjacent to it.
         */
        data class EntryRemoved(val index: Int) : Event()

        /**
         * Indicates that [tabIdForArticle], sections or the callback to [didShowEntryAt] may have
         * changed some or all their values, or that sections have been added or removed after being
         * empty.
         */
        object StateUpdated : Event()
    }
}
