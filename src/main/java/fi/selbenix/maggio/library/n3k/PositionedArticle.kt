/*
 * Pairs an article with its laid-out item and whether it starts a row.
 */
package fi.selbenix.maggio.library.n3k

public data class PositionedArticle(
    val articleItem: ArticleItem,
    val positionedItem: PositionedItem,
    val startsNewRow: Boolean
) {
    public val isInsideCarousel: Boolean
        get() = articleItem.articleInfo.isInsideCarousel
}
