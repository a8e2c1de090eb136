/*
 * Builds a WebViewWrapper and, if CustomWebViewUserAgentHolder supplies a user agent, sets it on
 * the wrapped view's settings before returning the wrapper.
 */
package fi.selbenix.ads

import android.content.Context

internal object WebViewWrapperFactory {
    @JvmOverloads
    fun webViewWrapper(
        context: Context,
        url: String?,
        isDisplayed: Boolean = false
    ): WebViewWrapper {
        val webView = WebViewWrapper(context, url, isDisplayed)
        CustomWebViewUserAgentHolder.customWebViewUserAgent()?.let { userAgent ->
            webView.view.settings.userAgentString = userAgent
        }
        return webView
    }
}
