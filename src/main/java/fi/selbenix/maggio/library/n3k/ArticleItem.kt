/*
 * Pairs an article's position data with its display item and exposes the article's id.
 */
package fi.selbenix.maggio.library.n3k

import java.util.UUID

public data class ArticleItem(
    val articleInfo: ArticleInfo,
    val displayItem: DisplayItem
) {
    val articleId: UUID
        get() = articleInfo.article.uuid()
}
