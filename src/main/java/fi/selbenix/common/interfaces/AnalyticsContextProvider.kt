package fi.selbenix.common.interfaces

/**
 * Gives the attributes the analytics loggers would put into an event right now.
 */
interface AnalyticsContextProvider {
    /**
     * UrlAnalyticsDecorator asks again on each decorateUrl call, so the values can differ between
     * calls.
     */
    fun analyticsContext(): Map<String, Any>
}
