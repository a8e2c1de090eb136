/*
 * Shows paywall or meter HTML as a transparent WebView overlay above an article container, and
 * passes what the page asks for back to the host listener. adjustViewsForPaywall picks an action
 * from the state: overlay states add or reuse one tagged web view and load the chosen HTML file,
 * and the other states remove and dispose it. viewModels maps each live overlay wrapper to the
 * view model and article it last rendered, so a reload happens only when either changes, and page
 * events can be tied to an article. The page context with products and access information is
 * pushed when the page finishes loading, and again after a purchase error.
 */
package fi.selbenix.maggio.library.news.paywall

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout

import fi.selbenix.ads.KeyValueStore
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.NativeRequestQueueProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.SimpleIapProduct
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProvider
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.news.NewsArticleHttpUrlFactory
import fi.selbenix.maggio.library.news.PaywallInfoProvider
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.PaywallHtmlContext
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.paywall.PaywallJavascriptInterface
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.rxjava.Single

import java.util.LinkedHashMap
import java.util.concurrent.Executor

/**
 * Construction throws when no user profile can be created for the context.
 */
internal class PaywallMeterOverlay(
    private val context: Context,
    private val globalKeyValueStore: KeyValueStore,
    private val paywallInfoProvider: PaywallInfoProvider,
    private val listener: Listener,
    internal val iapContext: PaywallIapContext,
    private val accessInformation: Single<String>,
) : PaywallJavascriptInterface.Listener, PaywallIapContext.PurchaseErrorListener {
    /**
     * LinkedHashMap keeps insertion order, so onPurchaseError visits overlays in the order they
     * were first recorded. An entry is removed together with its overlay, and a null value is
     * skipped during that walk.
     */
    private val viewModels: MutableMap<MraidWebViewWrapper, Pair<ViewModel, NewsArticleFeedArticle>?> = LinkedHashMap()
    private val webViewHttpEventProcessor = WebViewHttpEventProcessor()
    internal val userProfile: UserProfile = UserProfile.newInstance(context) ?: throw Exception("no userprofile")
    private val nativeRequestQueue: IUrlDownloadQueue = NativeRequestQueueProvider.INSTANCE.getNativeRequestQueue()
    /**
     * Overlay HTML is read from disk on fsExecutor and the load is posted back to uiExecutor,
     * because WebView calls belong on the UI thread.
     */
    private var fsExecutor: Executor = ExecutorPool.getFsExecutor()
    private var uiExecutor: Executor = ExecutorPool.getUiExecutor()

    /**
     * When set, overlay HTML is loaded with this server's article-assets URL as its base; when
     * null, the file is loaded directly by file URI. It is read each time an overlay is
     * reconfigured.
     */
    var httpServer: NewsArticleHttpServer? = null

    interface Listener {
        fun onPaywallMeterSignIn(params: Map<String, String>)
        fun onPaywallMeterRegister(params: Map<String, String>)
        fun onPaywallMeterSubscribe(params: Map<String, String>)
        fun onPaywallOverlayStartPurchase(productIdentifier: String)
    }

    /**
     * The wrapper is stored as the view's tag, which is how existingOverlay finds this overlay
     * again in the same container.
     */
    private fun addPaywallWebView(container: ViewGroup): MraidWebViewWrapper {
        val mraidWebViewWrapper = MraidWebViewWrapper(context, globalKeyValueStore, nativeRequestQueue)
        val webView = mraidWebViewWrapper.webView
        val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        webView.layoutParams = layoutParams
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.tag = mraidWebViewWrapper
        webView.id = R.id.m_paywall_overlay_web_view
        container.addView(webView)
        return mraidWebViewWrapper
    }

    /**
     * Every reconfiguration adds the JS interface again and sets a new wrapper listener that
     * captures this viewModel, so page callbacks refer to the latest view model stored for this
     * overlay.
     */
    @SuppressLint("AddJavascriptInterface")
    private fun configureWrapperForArticle(viewModel: ViewModel, mraidWebViewWrapper: MraidWebViewWrapper) {
        // The overlay gets the paywall javascript interface too, so paywall info can be passed to it.
        mraidWebViewWrapper.webView.addJavascriptInterface(
            PaywallJavascriptInterface(this),
            "RichieAndroidPaywallJSI"
        )

        mraidWebViewWrapper.setListener(object : MraidWebViewWrapper.Listener {
            override fun onWebViewLoaded(allowsNotifyingPages: Boolean) {
                // Falls back to an empty product list when no purchase info provider is available.
                updateHtmlContext(viewModel, mraidWebViewWrapper, purchaseInfoProvider?.allProducts ?: listOf())
            }

            override fun contentInterceptedByClient(url: String): Boolean {
                // Maps the intercepted URL to a purchase-flow action; URLs that match no callback
                // fall to the empty branch and are ignored.
                when (val callback = PurchaseFlowWebViewCallbacks.onCallback(url)) {
                    is PurchaseFlowWebViewCallbacks.Callback.AskPermission -> handlePaywallPermissionClick(mraidWebViewWrapper)
                    is PurchaseFlowWebViewCallbacks.Callback.SignIn -> listener.onPaywallMeterSignIn(callback.params)
                    is PurchaseFlowWebViewCallbacks.Callback.Subscribe -> listener.onPaywallMeterSubscribe(callback.params)
                    is PurchaseFlowWebViewCallbacks.Callback.Register -> listener.onPaywallMeterRegister(callback.params)
                    else -> {}
                }
                // True is returned for every intercepted URL, whether it matched a callback or
                // not.
                return true
            }

            override fun onEventReceived(event: String?, parameters: String?) {
                // Events that arrive after the overlay's entry was removed from viewModels are
                // dropped.
                val viewModelPair = viewModels[mraidWebViewWrapper] ?: return
                val article: NewsArticleFeedArticle = viewModelPair.second
                webViewHttpEventProcessor.processEvent(event, parameters, article.publisherId, null)
            }

            // The remaining callbacks do nothing or return defaults: no file chooser, no request
            // interception, and URL loading is never skipped.
            override fun onClose() {
            }

            override fun onSetSwipingEnabled(enabled: Boolean) {
            }

            override fun onConsoleMessage(message: String?) {
            }

            override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
            }

            override fun onHideCustomView() {
            }

            override fun onShowFileChooser(
                callback: ValueCallback<Array<Uri>>?,
                params: WebChromeClient.FileChooserParams?
            ): Boolean {
                return false
            }

            override fun onWebViewLoadFailed(
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
            }

            override fun onProgressChanged(view: WebView, progress: Int) {
            }

            override fun onPageCommitVisible(view: WebView, url: String) {
            }

            override fun onSetConsent(consentJson: String) {
            }

            override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
                return null
            }

            override fun skipOverrideUrlLoading(webView: View, url: String): Boolean {
                return false
            }

            // Sign-in opened through the wrapper reaches the same listener method as a page
            // sign-in link, but with no parameters.
            override fun onOpenSignIn() {
                listener.onPaywallMeterSignIn(mapOf())
            }

            override fun onLinkClicked(detailUrl: String?) {
            }
        })
    }

    /**
     * Returns the first child tagged with a wrapper. setOverlayWithFile reuses this child instead
     * of adding a second overlay.
     */
    private fun existingOverlay(container: ViewGroup): MraidWebViewWrapper? {
        for (i in 0 until container.childCount) {
            val childView = container.getChildAt(i)
            if (childView.tag is MraidWebViewWrapper) {
                return childView.tag as MraidWebViewWrapper
            }
        }

        return null
    }

    /**
     * Does nothing if the overlay has no recorded article; otherwise it requests metered access
     * for the article this overlay is showing.
     */
    private fun handlePaywallPermissionClick(wrapper: MraidWebViewWrapper) {
        val viewModelPair = viewModels[wrapper] ?: return
        val article = viewModelPair.second

        paywallInfoProvider.requestMeteredAccessToArticle(article.makeArticle())
    }

    private fun removeOverlay(container: ViewGroup) {
        val wrapper = existingOverlay(container)
        if (wrapper != null) {
            container.removeView(wrapper.webView)

            // Overlays are reused, here we remove the cached view model to make sure updates happen
            // properly.
            viewModels.remove(wrapper)

            // Disposed only after it has been detached and dropped from viewModels, so later
            // events for it find no article.
            wrapper.dispose()
        }
    }

    private fun setOverlayWithFile(
        assetPackHtmlFile: AssetPackHtmlFile?,
        article: NewsArticleFeedArticle,
        viewModel: ViewModel,
        container: ViewGroup
    ) {
        // A missing file for the state changes nothing, and any existing overlay stays in place.
        if (assetPackHtmlFile == null) return

        var overlay = existingOverlay(container)
        if (overlay == null) {
            overlay = addPaywallWebView(container)
        }

        // Compare article and view model. Overlays are reused and we must make sure updates happen
        // correctly.
        val lastViewModel = viewModels[overlay]?.first
        val lastArticle = viewModels[overlay]?.second
        // Example: the same article uuid and an equal view model cause no reload, while a
        // different article or an unequal view model cause a reconfigure and reload. The check
        // uses the view model's equals, so whether a new but similar instance counts as changed
        // depends on that class.
        if (article.uuid() != lastArticle?.uuid() || lastViewModel != viewModel) {
            viewModels[overlay] = Pair(viewModel, article)
            configureWrapperForArticle(viewModel, overlay)

            val server = httpServer
            // With a server, the HTML is read off the UI thread and loaded with the server's asset
            // URL as its base, so relative asset paths resolve against that server. Without a
            // server, the page is loaded from the file URI.
            server?.let {
                val url = NewsArticleHttpUrlFactory.articleAssets(it.listeningPort, article.publisherId, null)
                fsExecutor.execute { loadOverlayHtml(assetPackHtmlFile, overlay, url, "text/html", "utf-8") }
            } ?: run {
                val tempFile = AssetPackHtmlProvider.INSTANCE.file(assetPackHtmlFile)
                val url = Uri.fromFile(tempFile).toString()
                overlay.webView.loadUrl(url)
            }
        }
    }

    /**
     * Runs on fsExecutor. It returns without loading if the provider yields no file, and a file
     * that can't be read loads as an empty page.
     */
    fun loadOverlayHtml(assetPackHtmlFile: AssetPackHtmlFile, overlay: MraidWebViewWrapper, baseUrl: String, mimeType: String, encoding: String) {
        // Silently return if somehow we manage to get called without a valid file..
        val file = AssetPackHtmlProvider.INSTANCE.file(assetPackHtmlFile) ?: return
        val html = Helpers.loadStringFromDisk(file) ?: ""
        // The final empty string is the history URL.
        uiExecutor.execute { overlay.webView.loadDataWithBaseURL(baseUrl, html, mimeType, encoding, "") }
    }

    /**
     * PAYWALL_OVERLAY and METER_OVERLAY show their matching HTML file. PAYWALL, METER_STRIP and
     * NONE remove any overlay, and any other state leaves the container untouched.
     */
    fun adjustViewsForPaywall(viewModel: ViewModel, containerView: ViewGroup, article: NewsArticleFeedArticle) {
        when (viewModel.state) {
            ViewModel.State.PAYWALL -> removeOverlay(containerView)
            ViewModel.State.METER_STRIP -> removeOverlay(containerView)
            ViewModel.State.NONE -> removeOverlay(containerView)
            ViewModel.State.PAYWALL_OVERLAY -> setOverlayWithFile(viewModel.paywallOverlayFile, article, viewModel, containerView)
            ViewModel.State.METER_OVERLAY -> setOverlayWithFile(viewModel.meterOverlayFile, article, viewModel, containerView)
            else -> {}
        }
    }

    /**
     * Pushes the page context again for every overlay, with the failing product marked
     * PURCHASE_ERROR and the others unchanged. Example: products a and b with a failure on b give
     * a as it was and a copy of b in the error state.
     */
    override fun onPurchaseError(productIdentifier: String) {
        for ((overlay, viewModelPair) in viewModels.entries) {
            val viewModel = viewModelPair?.first ?: continue
            val products = mutableListOf<SimpleIapProduct>()
            val allProducts = purchaseInfoProvider?.allProducts ?: listOf()
            for (product in allProducts) {
                if (product.id == productIdentifier) {
                    products.add(product.copy(state = SimpleIapProduct.State.PURCHASE_ERROR))
                } else {
                    products.add(product)
                }
            }
            updateHtmlContext(viewModel, overlay, products)
        }
    }

    /**
     * Purchases the page starts through the JS interface go to the host listener, while restore
     * and sign-in requests from the page are ignored.
     */
    override fun onStartPurchase(productIdentifier: String) {
        listener.onPaywallOverlayStartPurchase(productIdentifier)
    }

    override fun onRestorePurchases() {
    }

    override fun onSignIn(email: String, userId: String, userToken: String) {
    }

    /**
     * Looked up on every access, so it reflects the provider's current value and may be null.
     */
    private val purchaseInfoProvider: PurchaseInfoProvider?
        get(){
            return Provider.purchaseInfoProvider.get()
        }

    private fun updateHtmlContext(
        viewModel: ViewModel,
        overlay: MraidWebViewWrapper,
        allProducts: Collection<SimpleIapProduct>
    ) {
        // The context is pushed only when accessInformation delivers its value, once per call, so
        // each page load and each purchase error waits on that value.
        accessInformation.subscribeBy { accessInformation ->
            PaywallHtmlContext.updateContext(overlay, viewModel.freeStoriesLeft, allProducts, accessInformation, userProfile, false, iapContext)
        }
    }
}
