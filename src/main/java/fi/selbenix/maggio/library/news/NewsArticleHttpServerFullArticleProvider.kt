package fi.selbenix.maggio.library.news

/** Fetches an article with its full content, or gives null when it cannot. */
interface NewsArticleHttpServerFullArticleProvider {
    /**
     * contentHash may be null; a null result means no full article.
     */
    fun getFullArticle(publisherId: String, contentHash: String?): NewsArticleFeedArticle?
}
