/*
 * Finds the first tab whose news-feed URL equals the given one and returns its feed configuration;
 * a null tab array, entry or config gives no match.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration

internal class NewsFeedConfigProvider(private val tabConfigs: Array<TabConfiguration?>?) : (String) -> NewsFeedClientConfiguration? {
    override fun invoke(url: String): NewsFeedClientConfiguration? {
        if (null === tabConfigs) {
            return null
        }

        val foundConfig = tabConfigs.find { it?.newsFeedConfig?.url == url }
        return foundConfig?.newsFeedConfig
    }
}
