/*
 * Keeps fed articles in a map from publisher id and content hash to the article and the time it
 * was cached. Both trimming methods build a new map and swap it in instead of removing entries in
 * place.
 */
package fi.selbenix.maggio.library.news

// In-memory cache of feed articles, keyed by publisher and content hash.
internal class ArticleCache {

    internal data class CacheKey(
        val publisherId: String,
        val contentHash: String
    )

    internal data class CachedArticle(
        val cacheTime: Long,
        val article: NewsArticleFeedArticle
    )

    private var articles: MutableMap<CacheKey, CachedArticle> = mutableMapOf()

    fun article(key: CacheKey): CachedArticle? {
        return articles[key]
    }

    // Once over the limit, drops the oldest half-limit's worth of articles.
    fun limitSize(cacheLimit: Int) {
        if (articles.size <= cacheLimit) {
            return
        }

        // Keys are sorted by cache time, oldest first, and the first cacheLimit / 2 are dropped.
        // For example, 120 articles with a limit of 100 drop the 50 oldest and keep 70.
        articles = articles.keys
            .sortedBy { cacheKey -> articles[cacheKey]!!.cacheTime }
            .drop(cacheLimit / 2)
            .associateWith { cacheKey -> articles[cacheKey]!! }.toMutableMap()
    }

    fun removeArticlesCreatedBeforeCutoff(cutoffTime: Long) {
        articles = articles.filter { (_, cacheEntry) ->
            cacheEntry.cacheTime >= cutoffTime
        }.toMutableMap()
    }

    fun store(key: CacheKey, article: CachedArticle) {
        articles[key] = article
    }

    /**
     * The cutoff is currentTime minus the age, so both must use the same unit as cacheTime. For
     * example, time 1000 with age 300 gives a cutoff of 700, and an entry cached at 700 is kept.
     */
    fun removeArticlesOlderThan(cacheTimeInSeconds: Long, currentTime: Long) {
        removeArticlesCreatedBeforeCutoff(currentTime - cacheTimeInSeconds)
    }
}
