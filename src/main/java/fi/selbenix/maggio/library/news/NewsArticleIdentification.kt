/*
 * Identifies an article by publisher id and optional content hash, compared by value.
 */
package fi.selbenix.maggio.library.news

data class NewsArticleIdentification(
    val publisherId: String,
    val contentHash: String?,
) {
    constructor(newsArticle: NewsArticle) : this(
        newsArticle.publisherId,
        newsArticle.contentHash,
    )
}
