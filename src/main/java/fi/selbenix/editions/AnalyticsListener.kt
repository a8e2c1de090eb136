package fi.selbenix.editions

/**
 * Receives the analytics events of the editions SDK.
 */
public fun interface AnalyticsListener {
    /**
     * One call per event; AnalyticsEventId lists the event names.
     */
    public fun onAnalyticsEvent(event: AnalyticsEvent)
}
