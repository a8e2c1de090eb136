/*
 * Finds an article by UUID among the last successful updates of the configured tabs' feed
 * providers and returns it together with its tab. If no tab has it, the search checks
 * latestRemoteArticleDownloaded, which is returned without a tab. The companion holds a settable
 * shared instance.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.model.TabConfiguration
import java.util.UUID

class NewsArticlesTracker(private val tabConfigurations: Array<TabConfiguration>) {

    private val newsFeedProviderFactoryHolder = NewsFeedProviderFactoryHolder.INSTANCE

    var latestRemoteArticleDownloaded: NewsArticle? = null

    companion object {
        var configuredInstance: NewsArticlesTracker? = null
    }

    /**
     * A null UUID gives null. Tabs are searched in array order and the first match wins.
     */
    fun findArticle(articleUUID: UUID?): ArticleSearchResult? {
        if (articleUUID == null) {
            return null
        }

        // will filter also the tabs without url
        val newsFeedProviders = tabConfigurations.mapNotNull {
            val url = it.newsFeedConfig?.url
            if (url != null) {
                Pair(url, it)
            } else {
                null
            }
        }.mapNotNull {
            // If the factory is null, no providers are found and only the fallback can match.
            val newsFeedProvider = newsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(it.first, it.second.newsFeedConfig?.mergeConfig)
            if (newsFeedProvider != null) {
                Pair(newsFeedProvider, it.second)
            } else {
                null
            }
        }
        newsFeedProviders.forEach { result ->
            val newsFeedProvider = result.first
            val tabConfig = result.second
            newsFeedProvider.lastSuccessfulUpdate?.articles?.find {
                it.uuid() == articleUUID
            }?.let { article ->
                return ArticleSearchResult(article, tabConfig)
            }
        }
        return latestRemoteArticleDownloaded?.let {
            if (it.uuid() == articleUUID) {
                ArticleSearchResult(it, null)
            } else {
                null
            }
        }
    }
}
