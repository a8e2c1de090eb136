/*
 * Turns a callback URL string raised by the purchase-flow web view into a typed Callback that
 * carries the URL's query parameters. onCallback parses the string once with Uri, and every
 * rejection path returns Callback.Unknown, which carries an empty map.
 */
package fi.selbenix.maggio.library.news.paywall

import android.net.Uri

object PurchaseFlowWebViewCallbacks {
    sealed class Callback private constructor(val params: Map<String, String>) {
        class Unknown : Callback(emptyMap())
        class CloseView(params: Map<String, String>) : Callback(params)
        class Subscribe(params: Map<String, String>) : Callback(params)
        class AskPermission(params: Map<String, String>) : Callback(params)
        class ResetMeter(params: Map<String, String>) : Callback(params)
        class ReturnToFrontPage(params: Map<String, String>) : Callback(params)
        class SignIn(params: Map<String, String>) : Callback(params)
        class Register(params: Map<String, String>) : Callback(params)
        class UniversalLink(params: Map<String, String>, val url: String) : Callback(params)
    }

    fun onCallback(callback: String): Callback {
        val uri = Uri.parse(callback)

        val scheme = uri.getScheme()
        // The action name comes from the first path segment, not the URI authority; a URI with no
        // path segments yields Unknown.
        val host = uri.pathSegments.getOrNull(0) ?: return Callback.Unknown()

        val params = PurchaseFlowWebViewCallbacksKt.getQueryParameters(uri) ?: return Callback.Unknown()
        // The scheme check runs after the parameters are read, so a null parameter result and a
        // wrong scheme both end as Unknown.
        if (scheme != "maggio-callback") {
            return Callback.Unknown()
        }

        return when (host) {
            "skip-screen" -> Callback.CloseView(params)
            "iap-subscribe" -> Callback.Subscribe(params)
            "ask-permission" -> Callback.AskPermission(params)
            "reset-meter" -> Callback.ResetMeter(params)
            "return-to-frontpage" -> Callback.ReturnToFrontPage(params)
            "sign-in" -> Callback.SignIn(params)
            "register" -> Callback.Register(params)
            "section" -> Callback.UniversalLink(params, callback)
            else -> Callback.Unknown()
        }
    }
}
