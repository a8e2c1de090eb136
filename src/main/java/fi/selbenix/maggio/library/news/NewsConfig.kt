/*
 * Holds the news module's settings and turns them into a configuration for the feed client at one
 * URL. It copies the feed fields from feedConfig and builds the access settings from the whole
 * config.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode
import fi.selbenix.maggio.library.paywall.NewsFeedAccessConfig
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration

data class NewsConfig(
    val articleViewTopBarScrollBehavior: ArticleViewTopBarScrollBehavior,
    val asjs: String?,
    val remoteArticlesConfig: RemoteArticlesConfig?,
    val defaultOfflineDownloadMode: NewsOfflineDownloadMode,
    val universalLinkParserJs: String?,
    val feedFilterFunctionJs: String?,
    val accessConfig: NewsAccessConfig,
    val feedConfig: FeedConfig,
    val sectionBaseUrl: String?,
) {
    /**
     * freeFullArticleAccess goes both to the top level and into NewsFeedAccessConfig, so both read
     * one feedConfig value. The two unnamed nulls fill the third and fourth parameters by
     * position.
     */
    @Suppress("LongParameterList")
    fun newsFeedClientConfiguration(
        url: String,
    ): NewsFeedClientConfiguration =
        NewsFeedClientConfiguration(
            url = url,
            freeFullArticleAccess = feedConfig.freeFullArticleAccess,
            null,
            null,
            adSlotIdentifier = feedConfig.adSlotIdentifier,
            mergeConfig = feedConfig.mergeConfig,
            articlesDisplayConfiguration = feedConfig.colorsConfig,
            accessConfig = NewsFeedAccessConfig(
                freeFullArticleAccess = feedConfig.freeFullArticleAccess,
                accessEntitlements = NewsConfigKt.v1AccessEntitlements(this),
            ),
        )
}
