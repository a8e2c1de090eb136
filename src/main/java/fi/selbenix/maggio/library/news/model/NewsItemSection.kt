/*
 * Groups news items under a section title.
 */
package fi.selbenix.maggio.library.news.model

import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem

class NewsItemSection(val title: String, val items: List<NewsItem>) {
    /**
     * Built once on first access from only the NewsArticle items, in list order.
     */
    val articles: Array<NewsArticle> by lazy {
        items.filterIsInstance(NewsArticle::class.java).toTypedArray()
    }
}
