package fi.selbenix.ads

import android.content.Context
import android.webkit.WebSettings

/**
 * The user agent ad web views send: the system WebView's own, followed by the app and SDK names
 * and versions. Null until configured.
 */
object CustomWebViewUserAgentHolder {
    /**
     * Volatile so a value set on one thread is seen by readers on other threads.
     */
    @Volatile
    private var userAgent: String? = null

    fun configureCustomWebViewUserAgent(context: Context, sdkVersion: String, appName: String?, versionNumber: String?) {
        val defaultUserAgent = WebSettings.getDefaultUserAgent(context)
        // A null appName or versionNumber is written as the text "null", as in "<default>
        // null/null RichieSDK/<sdkVersion>".
        userAgent = "$defaultUserAgent $appName/$versionNumber RichieSDK/$sdkVersion"
    }

    fun customWebViewUserAgent(): String? = userAgent
}
