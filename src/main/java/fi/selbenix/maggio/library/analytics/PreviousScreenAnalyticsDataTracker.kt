/*
 * Keeps the analytics data of the current screen and, on each navigation, publishes the data of
 * the screen just left, parsed into a map, under one external attribute of the given
 * LibraryAnalytics.
 */
package fi.selbenix.maggio.library.analytics

import com.fasterxml.jackson.databind.ObjectMapper

import fi.selbenix.maggio.library.event.LibraryAnalytics

import java.util.HashMap

class PreviousScreenAnalyticsDataTracker(private val analytics: LibraryAnalytics) {
    private var currentAnalyticsData: String? = null
    private var previousAnalyticsData: String? = null
    var currentSectionFrontAnalyticsData: String? = null

    fun userDidNavigateToScreenWithAnalyticsData(currentAnalyticsData: String?) {
        // Repeating the same non-null data is ignored, so refreshing a screen does not make it its
        // own previous screen; a null after a null still runs and removes the attribute.
        if (this.currentAnalyticsData != null && this.currentAnalyticsData == currentAnalyticsData) {
            return
        }

        val latestCurrentAnalyticsData = this.currentAnalyticsData
        previousAnalyticsData = latestCurrentAnalyticsData
        this.currentAnalyticsData = currentAnalyticsData
        if (latestCurrentAnalyticsData != null) {
            val previousAnalyticsDataDict = ObjectMapper().readValue(latestCurrentAnalyticsData, HashMap::class.java)
            analytics.addExternalAttributes(mapOf(PREVIOUS_ANALYTICS_DATA_KEY to previousAnalyticsDataDict))
        } else {
            analytics.removeExternalAttribute(PREVIOUS_ANALYTICS_DATA_KEY)
        }
    }

    companion object {
        private const val PREVIOUS_ANALYTICS_DATA_KEY = "previous_analytics_data"
    }
}
