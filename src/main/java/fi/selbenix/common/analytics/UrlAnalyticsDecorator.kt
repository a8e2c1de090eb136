package fi.selbenix.common.analytics

import fi.selbenix.common.analytics.http.HttpEventMustacheBodyRenderer
import fi.selbenix.common.interfaces.AnalyticsContextProvider

/**
 * Fills the Mustache placeholders of a URL, such as `{{AppInstallIdentifier}}`, from the current
 * analytics context. A URL without placeholders comes back as it is.
 */
class UrlAnalyticsDecorator(private val analyticsContextProvider: AnalyticsContextProvider) {
    /**
     * Null if the URL cannot be rendered.
     */
    fun decorateUrl(url: String): String? =
        HttpEventMustacheBodyRenderer.renderTemplate(url, analyticsContextProvider.analyticsContext())
}
