package fi.selbenix.maggio.library.news

/** Hands out the members of an article sequence a batch at a time; an empty batch means no more. */
interface NewsArticleSequenceSource {
    /**
     * Suspends while a batch loads; keep calling until an empty list comes back.
     */
    suspend fun nextBatch(): List<NewsArticleSequenceMember>
}
