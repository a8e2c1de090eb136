/*
 * Holds the articles and sections shown by the swiper and can be passed as a Parcelable. Tab ids
 * are looked up by each article's source feed url.
 */
package fi.selbenix.maggio.library.news

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ArticleSwiperContent internal constructor(
    val articles: List<NewsArticle>,
    val sections: List<TocViewEntry> = emptyList(),
    var contentFilePath: String? = null,
    private val feedUrlToTabIdMap: Map<String, String?> = emptyMap(),
) : Parcelable {

    fun tabIdForArticle(article: NewsArticle): String? {
        // Returns null both when the feed url is missing from the map and when it maps to null.
        return feedUrlToTabIdMap[article.sourceFeedUrl]
    }
}
