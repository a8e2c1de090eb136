/*
 * Finds a news article by publisher item id across the feeds of the given tabs. It first searches
 * each provider's last successful update. If there is no match, it attaches a one-shot listener to
 * every provider and triggers an update. It reports the article with its feed configuration as
 * soon as one appears, and reports nulls once every provider has reported without a match.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration

class PushNewsArticleProvider(private val tabConfigurations: Array<TabConfiguration>) {
    private val newsFeedProviderFactoryHolder = NewsFeedProviderFactoryHolder.INSTANCE

    /**
     * Tabs are scanned in order and the first match wins. A missing config, factory, provider,
     * earlier update or article moves the scan on to the next tab.
     */
    private fun articleForPublisherItemId(id:String): Pair<NewsArticle, NewsFeedClientConfiguration>? {
        for (tabConfig in tabConfigurations) {
            val config = tabConfig.newsFeedConfig ?: continue
            val factory = newsFeedProviderFactoryHolder.factory ?: continue
            val feedProvider = factory.getNewsFeedProvider(config) ?: continue
            val articles = feedProvider.lastSuccessfulUpdate?.articles ?: continue
            val article = articles.find { it.publisherId == id } ?: continue
            return Pair(article, config)
        }
        return null
    }

    private fun updateFeeds(id: String, callback: (NewsArticle?, NewsFeedClientConfiguration?) -> Unit) {
        var articleFound = false
        val configs = tabConfigurations
            .map { it.newsFeedConfig }
            .filterNotNull()
        val feedProviders: List<NewsFeedProvider> =
                configs.mapNotNull {
                    newsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(it)
                }

        // Each provider maps to false until its listener fires. The null result depends on every
        // value becoming true.
        val providersFetchCompleted = feedProviders
                .map { it to false }
                .toMap()
                .toMutableMap()

        feedProviders.forEach { provider ->
            provider.addListener(object: NewsFeedProvider.NewsFeedUpdateListener {
                override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
                    // Removing the listener first means it reacts to only one update per provider.
                    provider.removeListener(this)
                    providersFetchCompleted[provider] = true
                    if (articleFound) {
                        return
                    }
                    // Every feed is searched again, not only the one that just updated, so a match
                    // in any feed counts.
                    val foundArticle = articleForPublisherItemId(id)
                    if (foundArticle != null) {
                        callback(foundArticle.first, foundArticle.second)
                        articleFound = true
                    } else if (providersFetchCompleted.values.contains(false) == false) {
                        callback(null, null)
                    }
                }
            })
            provider.update()
        }
    }

    /**
     * A match already in the cached feeds is reported at once, without any network update.
     */
    fun findArticleForPublisherItemId(id: String, callback: (NewsArticle?, NewsFeedClientConfiguration?) -> Unit ) {
        val alreadyInFeeds = articleForPublisherItemId(id)
        if (alreadyInFeeds != null) {
            callback(alreadyInFeeds.first, alreadyInFeeds.second)
        } else {
            updateFeeds(id, callback)
        }
    }
}
