/*
 * Pairs a section title with its list of news items.
 */
package fi.selbenix.maggio.library.news

data class NewsItemSection(
    val title: String,
    val articles: List<NewsItem>,
)
