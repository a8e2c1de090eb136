/*
 * Hands the analytics context provider to the shared URL analytics decorator holder, so URL
 * analytics decoration can use that context.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder
import fi.selbenix.common.interfaces.AnalyticsContextProvider

internal object AnalyticsLoggersConfigurer : (AnalyticsContextProvider) -> Unit {
    override fun invoke(analyticsContextProvider: AnalyticsContextProvider) {
        UrlAnalyticsDecoratorHolder.configureUrlAnalyticsDecorator(analyticsContextProvider)
    }
}
