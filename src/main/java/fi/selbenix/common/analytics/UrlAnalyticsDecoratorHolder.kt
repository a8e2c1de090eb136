package fi.selbenix.common.analytics

import fi.selbenix.common.interfaces.AnalyticsContextProvider

/**
 * Holds the process-wide URL decorator; there is none until analytics has been configured.
 */
object UrlAnalyticsDecoratorHolder {
    /**
     * Volatile, so a decorator set on one thread is seen on the others; configuring again replaces
     * it.
     */
    @Volatile
    private var decorator: UrlAnalyticsDecorator? = null

    fun configureUrlAnalyticsDecorator(analyticsContextProvider: AnalyticsContextProvider) {
        decorator = UrlAnalyticsDecorator(analyticsContextProvider)
    }

    fun decorator(): UrlAnalyticsDecorator? = decorator
}
