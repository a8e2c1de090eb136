/*
 * Gives the feed URL of the first tab whose identifier matches id, or null if absent, unmatched or
 * without feed config.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.model.TabConfiguration

internal class NewsFeedUrlProvider(private val tabConfigs: Array<TabConfiguration?>?) : (String) -> String? {
    override fun invoke(id: String): String? {
        if (null === tabConfigs) {
            return null
        }

        val foundConfig = tabConfigs.find { it!!.identifier == id }
        return foundConfig?.newsFeedConfig?.url
    }
}
