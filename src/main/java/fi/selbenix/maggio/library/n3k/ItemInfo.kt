/*
 * Tags title, article or banner-ad info as one closed type, so a `when` over it must handle every
 * case.
 */
package fi.selbenix.maggio.library.n3k

sealed class ItemInfo {
    data class Title(val info: TitleInfo) : ItemInfo()
    data class Article(val info: ArticleInfo) : ItemInfo()
    data class BannerAd(val info: BannerAdInfo) : ItemInfo()
}
