/*
 * Models a feed parsed with Gson, whose articles array mixes item types, and builds filtered views
 * of it on first access. The articles and visibleItems views stamp the feed url onto each article
 * they return, child articles included.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle

class NewsFeed(
    var url: String? = null,
    var contentHash: String? = null,
    @SerializedName("articles")
    val items: Array<NewsItem>? = null,
    @SerializedName("section")
    val section: NewsFeedSection? = null,
    var contentFilePath: String? = null,
    @SerializedName("asset")
    val asset: String? = null
) {

    /**
     * Set url before the first read, because lazy keeps the result built with the url it held
     * then.
     */
    val articles: Array<NewsArticle>? by lazy {
        val articles = items?.filterIsInstance<NewsArticle>()?.toTypedArray()
        articles?.forEach { injectUrlInArticle(it, sourceFeedUrl = url) }
        articles
    }
    val bannerAds: Array<NewsBannerAd>? by lazy {
        items?.filterIsInstance<NewsBannerAd>()?.toTypedArray()
    }
    /**
     * Keeps banner ads and articles whose layout style is not NONE, in feed order; for example
     * [article NONE, ad, article] gives [ad, article].
     */
    val visibleItems: Array<NewsItem>? by lazy {
        val visibleItems = items?.filter {
            (it is NewsArticle && it.listLayoutStyleType != NewsListCellLayoutStyle.NONE) ||
                (it is NewsBannerAd)
        }?.toTypedArray()
        visibleItems?.forEach {
            if (it is NewsArticle) {
                injectUrlInArticle(
                    articleItem = it,
                    sourceFeedUrl = url
                )
            }
        }

        visibleItems
    }

    private fun injectUrlInArticle(
        articleItem: NewsArticle,
        sourceFeedUrl: String?
    ) {
        articleItem.sourceFeedUrl = sourceFeedUrl
        articleItem.children?.forEach { injectUrlInArticle(it, sourceFeedUrl) }
    }
}
