/*
 * Records where one news article sits in a feed: its group, its positions in the feed, the group
 * and the column, and the kind of grouping that holds it, readable by name through get.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.news.NewsArticle

public data class ArticleInfo(
    val article: NewsArticle,
    val groupIndex: Int,
    val groupSize: Int,
    val indexInFeed: Int,
    val indexInGroup: Int,
    val isFirstInGroup: Boolean,
    val isLastInGroup: Boolean,
    val grouping: ArticleGrouping,
    val columnIndex: Int
) : EvaluationNamespace {
    /**
     * Names must match exactly, and an unknown name gives null; the article comes back wrapped,
     * and grouping and its isInside flags cannot be read this way.
     */
    override fun get(name: String): Any? {
        return when (name) {
            "article" -> EvaluationNamespaceArticleWrapper(article)
            "columnIndex" -> columnIndex
            "groupIndex" -> groupIndex
            "groupSize" -> groupSize
            "indexInFeed" -> indexInFeed
            "indexInGroup" -> indexInGroup
            "isFirstInGroup" -> isFirstInGroup
            "isLastInGroup" -> isLastInGroup
            else -> null
        }
    }

    val isInsideCarousel: Boolean
        get() = grouping == ArticleGrouping.INSIDE_CAROUSEL

    val isInsideCollection: Boolean
        get() = grouping == ArticleGrouping.INSIDE_COLLECTION

    val isInsideSmallGroup: Boolean
        get() = grouping == ArticleGrouping.INSIDE_SMALL_GROUP
}
