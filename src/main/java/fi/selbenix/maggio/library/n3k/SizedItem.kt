/*
 * Wraps a sized title, article or banner ad so that callers can read its display item and group
 * flags without branching on the kind. Titles and banner ads always start a group, and only
 * articles can be inside a carousel.
 */
package fi.selbenix.maggio.library.n3k

sealed class SizedItem {
    data class Title(val item: TitleItem): SizedItem()
    data class Article(val item: ArticleItem): SizedItem()
    data class BannerAd(val item: BannerAdItem): SizedItem()

    val displayItem: DisplayItem
        get() = when(this) {
            is Title -> item.displayItem
            is Article -> item.displayItem
            is BannerAd -> item.displayItem
        }

    val isFirstInGroup: Boolean
        get() = when(this) {
            is Title -> true
            is Article -> item.articleInfo.isFirstInGroup
            is BannerAd -> true
        }

    val article: ArticleItem?
        get() = (this as? Article)?.item

    val isInsideCarousel: Boolean
        get() = (this as? Article)?.item?.articleInfo?.isInsideCarousel?:false
}
