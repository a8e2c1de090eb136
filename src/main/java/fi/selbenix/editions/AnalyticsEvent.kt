/*
 * Bundles an analytics event's identifier, string parameters and an optional Activity.
 */
package fi.selbenix.editions

import android.app.Activity

public data class AnalyticsEvent(
    public val name: AnalyticsEventId,
    public val parameters: Map<String, String>,
    public val activity: Activity?
)
