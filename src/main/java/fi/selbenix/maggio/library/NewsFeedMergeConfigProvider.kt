/*
 * Returns the merge configuration of the first tab whose identifier equals id, or null if
 * tabConfigs is null, nothing matches or that tab lacks one.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration

internal class NewsFeedMergeConfigProvider(private val tabConfigs: Array<TabConfiguration?>?) : (String) -> NewsFeedMergeConfiguration? {
    override fun invoke(id: String): NewsFeedMergeConfiguration? {
        if (null === tabConfigs) {
            return null
        }

        val foundConfig = tabConfigs.find { it!!.identifier == id }
        return foundConfig?.newsFeedConfig?.mergeConfig
    }
}
