/*
 * Shows a tab's content URL in a WebView wrapper and reloads it whenever the login state changes.
 * The companion factory packs the URL, position and token key into the arguments Bundle, and
 * onCreate reads them back and registers for login changes. onCreateView builds and configures the
 * WebView, then calls loadUrl, which the login callback also calls. Each load may add the current
 * session token to the URL fragment. onDestroy unregisters the listener and disposes the wrapper,
 * so the shared webViewWrapper field is null both before the view exists and after destruction.
 */
package fi.selbenix.maggio.library.ui

import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import fi.selbenix.ads.WebViewWrapper
import fi.selbenix.ads.WebViewWrapperFactory
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.googleads.registerWebViewForGoogleAds
import fi.selbenix.maggio.library.Dependencies
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.SelectionItemAction
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener

class WebFragment : Fragment(), TabConfigEquality, ScrollableFragment, LoginStateProvider.Listener {

    companion object {
        private const val KEY_CONTENT_URL = "contenturl"
        private const val KEY_POSITION = "position"
        private const val KEY_NAVIGATION_SOURCE = "navigationsource"
        private const val KEY_UPDATE_FRONT_TAB = "updatefronttab"
        private const val KEY_URL_CONTENT_TOKEN_FRAGMENT_KEY = "urlContentTokenFragmentKey"

        /**
         * A null navigationSource or updateFrontTab leaves its key out of the Bundle entirely,
         * while a null token key is stored as a null string.
         */
        fun createWebFragment(
            contentUrl: String,
            position: Int,
            navigationSource: PageViewEventListener.PageViewEventNavigationSource?,
            updateFrontTab: Boolean?,
            urlContentTokenFragmentKey: String?,
        ): WebFragment {
            val fragment = WebFragment()
            val arguments = Bundle()
            arguments.putString(KEY_CONTENT_URL, contentUrl)
            arguments.putInt(KEY_POSITION, position)
            navigationSource?.let { arguments.putSerializable(KEY_NAVIGATION_SOURCE, it) }
            updateFrontTab?.let { arguments.putBoolean(KEY_UPDATE_FRONT_TAB, it) }
            arguments.putString(KEY_URL_CONTENT_TOKEN_FRAGMENT_KEY, urlContentTokenFragmentKey)
            fragment.arguments = arguments
            return fragment
        }
    }

    private var contentUrl: String? = null
    private var position = 0

    private var webViewWrapper: WebViewWrapper? = null
    private var urlContentTokenFragmentKey: String? = null

    /**
     * Only the URL is compared, so any two tabs with the same contentUrl count as equal regardless
     * of position.
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        return contentUrl == tabConfiguration.contentUrl
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { arguments ->
            contentUrl = arguments.getString(KEY_CONTENT_URL)
            position = arguments.getInt(KEY_POSITION)
            urlContentTokenFragmentKey = arguments.getString(KEY_URL_CONTENT_TOKEN_FRAGMENT_KEY)
        }

        // The registration here is paired with the removal in onDestroy. A login change that
        // arrives before onCreateView finds webViewWrapper null, so nothing loads.
        Provider.loginStateProvider.get {
            it.addLoginStateListener(this)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // If the fragment is not attached to an activity, no wrapper is created and a null view is
        // returned.
        activity?.let { context ->
            val webViewWrapper = WebViewWrapperFactory.webViewWrapper(context, null, true)
            this.webViewWrapper = webViewWrapper.apply {
                view.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                        val universalLinkOpener = Provider.universalLinkOpener.value
                        val selectionItemAction =
                            if (universalLinkOpener != null) {
                                Log.info("Trying to open URL from URL based section front: $url")
                                universalLinkOpener.tryToOpenUniversalLink(url) { } ?: SelectionItemAction.NOT_HANDLED
                            } else {
                                SelectionItemAction.NOT_HANDLED
                            }
                        // Returning true stops the WebView from navigating. A missing opener, or
                        // an opener that returns null or NOT_HANDLED, lets the WebView load the
                        // link itself.
                        return selectionItemAction != SelectionItemAction.NOT_HANDLED
                    }
                }

                view.settings.apply {
                    // Multiple-window support is enabled so that the WebView calls onCreateWindow
                    // below for pop-up requests.
                    setSupportMultipleWindows(true)
                    domStorageEnabled = true
                }

                view.webChromeClient = object : WebChromeClient() {
                    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                        // User-initiated pop-ups open their hit-test URL outside the WebView.
                        // Returning false tells the WebView that no new window was created.
                        return if (isUserGesture) {
                            view?.hitTestResult?.extra?.let { url ->
                                CommonIntentLauncher.openUrl(url, context)
                            }
                            false
                        } else {
                            super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
                        }
                    }

                    override fun onShowFileChooser(
                        webView: WebView?,
                        filePathCallback: ValueCallback<Array<Uri>>?,
                        fileChooserParams: FileChooserParams?
                    ): Boolean {
                        // File-chooser requests are passed to the helper, which decides through
                        // its return value whether the chooser is handled.
                        return mediaUploadHelper.showMediaChooserIfSupported(requireContext(), filePathCallback, fileChooserParams)
                    }
                }

                if (Dependencies.hasGoogleAds) {
                    view.registerWebViewForGoogleAds()
                }
            }

            // This call must come after the field is assigned, because loadUrl reads
            // webViewWrapper rather than the local value.
            loadUrl()

            return webViewWrapper.view
        }

        return null
    }

    override fun onDestroy() {
        super.onDestroy()

        Provider.loginStateProvider.get {
            it.removeLoginStateListener(this)
        }

        webViewWrapper?.apply {
            dispose()
        }
        // Clearing the field makes any delayed forceReload task and any later login callback skip
        // loading.
        webViewWrapper = null
    }

    override fun onUserLoggedInStatusChanged(status: LoginStateProvider.LoginState) {
        loadUrl()
    }

    override fun getPosition(): Int {
        return position
    }

    override fun resetScroll() {
        // Scrolls the WebView back to its top-left corner. Before the view exists or after
        // destruction, this does nothing.
        webViewWrapper?.view?.scrollTo(0, 0)
    }

    /**
     * When the WebView has no URL yet, this is the first load and the page loads directly. When a
     * page is already shown, for example after a login change, forceReload is used so that an
     * identical URL still loads again with the new token.
     */
    private fun loadUrl() {
        contentUrl?.let { url ->
            val decoratedUrl = decorateUrlIfNeeded(url)

            webViewWrapper?.let { wrapper ->
                wrapper.view.url?.let {
                    forceReload(decoratedUrl)
                } ?: wrapper.loadUrl(decoratedUrl)
            }
        }
    }

    private fun forceReload(url: String) {
        // The page is blanked first and the real URL is posted to the main looper. This makes the
        // WebView navigate away and back, even when the URL is unchanged.
        webViewWrapper?.loadUrl("about:blank")
        AndroidVersionUtils.mainLooperHandler().postDelayed(0) {
            webViewWrapper?.loadUrl(url)
        }
    }

    /**
     * The URL is returned unchanged unless both a current token and a token key exist. In that
     * case, the fragment becomes the key and the token's string form joined by "=", replacing any
     * fragment the URL already had.
     */
    private fun decorateUrlIfNeeded(url: String): String {
        val loginStateProvider = Provider.loginStateProvider.get()
        val userSession = loginStateProvider?.getCurrentToken()
        // The property is copied to a local value so the null check below can smart-cast it.
        val urlContentTokenFragmentKey = urlContentTokenFragmentKey

        return if (userSession != null && urlContentTokenFragmentKey != null) {
            val uri = url.toUri()
            val builder = uri.buildUpon()

            builder.fragment("$urlContentTokenFragmentKey=$userSession")
            builder.build().toString()
        } else {
            url
        }
    }

    /**
     * The helper is created together with the fragment and receives it as its constructor
     * argument.
     */
    val mediaUploadHelper = WebViewMediaUploadHelper(this)
}
