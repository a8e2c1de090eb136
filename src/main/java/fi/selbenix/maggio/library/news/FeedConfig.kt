/*
 * Immutable feed settings: ad slot, analytics data, display colors, free full-article access and
 * optional merge configuration.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration

data class FeedConfig(
    val adSlotIdentifier: String?,
    val analyticsData: Map<String, Any>,
    val colorsConfig: NewsArticlesDisplayConfiguration,
    val freeFullArticleAccess: Boolean,
    val mergeConfig: NewsFeedMergeConfiguration?,
)
