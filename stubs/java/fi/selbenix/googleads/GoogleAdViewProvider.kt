// Stand-in for the optional googleads module (Google Mobile Ads), which this build does not
// include: the class the library checks for (maggio/library/Dependencies.kt) and the WebView
// registration it calls. Without the ads SDK there is no ad service to register web views with, so
// the registration leaves the WebView as it is.
package fi.selbenix.googleads

import android.webkit.WebView

class GoogleAdViewProvider private constructor()

fun WebView.registerWebViewForGoogleAds() {
}
