/*
 * Wraps each kind of positioned list entry. Callers can reach the shared PositionedItem without
 * checking the kind, or pull out an article when there is one.
 */
package fi.selbenix.maggio.library.n3k

sealed class ListPositionedItem {
    data class Article(val positionedArticle: PositionedArticle) : ListPositionedItem()
    data class SectionTitle(val title: PositionedSectionTitle) : ListPositionedItem()
    data class BannerAd(val bannerAd: PositionedBannerAd) : ListPositionedItem()

    val positionedItem: PositionedItem
        get() {
            return when (this) {
                is Article -> positionedArticle.positionedItem
                is BannerAd -> bannerAd.positionedItem
                is SectionTitle -> title.positionedItem
            }
        }

    /**
     * Null for section titles and banner ads.
     */
    val article: PositionedArticle?
        get() {
            return (this as? Article)?.positionedArticle
        }
}
