/*
 * Connects an article's MRAID web view wrapper to the pager's WebViewListener. Link and gallery
 * clicks, sign-in, custom views, swipe toggling and web events are passed on with the publisher id
 * and content hash. The load callbacks drive the holder's progress bar: progress changes show it
 * until the page first commits visible, and load, failure or commit hide it.
 */
package fi.selbenix.maggio.library.news

import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor

internal fun configureArticleMraidWebViewWrapper(
    webViewHolder: WebViewHolder,
    publisherId: String,
    contentHash: String?,
    isArticleLoadedFromLink: Boolean,
    webViewListener: NewsPagerAdapter.WebViewListener,
    httpEventProcessor: WebViewHttpEventProcessor
) {
    webViewHolder.mraidWebViewWrapper.setListener(object : MraidWebViewWrapper.Listener {
        // This flag belongs to this listener only. Once it is true, later progress events stop
        // re-showing the progress bar after the page is already visible.
        var onPageCommittedVisible = false

        override fun contentInterceptedByClient(url: String): Boolean {
            // Urls under the base url are passed on relative to it.
            val baseUrl = webViewHolder.baseUrl
            // With a base url of b/, a url of b/g/1 is checked as g/1, while a url outside the
            // base is checked unchanged.
            val currentUrl = if (baseUrl != null && url.startsWith(baseUrl)) {
                url.substring(baseUrl.length)
            } else {
                url
            }

            // If the gallery handler declines, onLinkClicked gets the full original url, not the
            // relative one.
            if (!webViewListener.photoGalleryUrlIntercepted(currentUrl, publisherId, contentHash)) {
                onLinkClicked(url)
            }
            return true
        }

        override fun onEventReceived(name: String?, data: String?) {
            httpEventProcessor.processEvent(name, data, publisherId, contentHash)
        }

        override fun onClose() {}
        override fun onOpenSignIn() {
            webViewListener.onOpenSignIn()
        }

        override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? = null
        override fun skipOverrideUrlLoading(webView: View, url: String): Boolean {
            // Only the first load of an article opened from a link is skipped.
            if (isArticleLoadedFromLink && !webViewHolder.initialUrlLoaded) {
                // The flag lives on the holder, so every call after the first one returns false,
                // which lets later loads go through the normal override handling.
                webViewHolder.initialUrlLoaded = true
                return true
            }
            return false
        }

        override fun onWebViewLoaded(isLoaded: Boolean) {
            webViewHolder.progressBar.visibility = View.INVISIBLE
        }

        override fun onWebViewLoadFailed(errorCode: Int, errorDescription: String?, failingUrl: String?) {
            webViewHolder.progressBar.visibility = View.INVISIBLE
        }

        override fun onPageCommitVisible(view: WebView, url: String) {
            webViewHolder.progressBar.visibility = View.INVISIBLE
            onPageCommittedVisible = true
        }

        override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
            webViewListener.onShowCustomView(view, callback)
        }

        override fun onHideCustomView() {
            webViewListener.onHideCustomView()
        }

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            // Until the page has committed visible, every progress step shows the bar again, even
            // after a load callback has hidden it.
            if (!onPageCommittedVisible) { webViewHolder.progressBar.visibility = View.VISIBLE }
        }

        override fun onLinkClicked(url: String?) {
            // A null url is dropped without telling the listener.
            url?.let {
                webViewListener.onLinkClicked(it, publisherId, contentHash)
            }
        }

        override fun onConsoleMessage(message: String?) {}
        override fun onSetSwipingEnabled(isEnabled: Boolean) {
            webViewListener.onSetSwipingEnabled(isEnabled)
        }

        override fun onSetConsent(consentJson: String) {}

        override fun onShowFileChooser(filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
            return false
        }
    })
}
