/*
 * Shows a paywall or purchase-flow HTML page in an MRAID web view inside the given container, and
 * keeps the page's context in step with purchase, sign-in and access state. presentView registers
 * for access-information updates and builds the wrapper through webView(). That wiring routes
 * intercepted URLs to screen switches, host listener calls or universal links, and then loads the
 * HTML. The HTML comes either from the local HTTP server (read on fsExecutor, loaded on
 * uiExecutor) or from a file URL. Callbacks from the JavaScript interface, the IAP context and the
 * access providers set the State field and call updateHtmlContext. dispose undoes presentView's
 * registrations and drops the wrapper.
 */
package fi.selbenix.maggio.library.paywall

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
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.Edition
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.maggio.library.NativeRequestQueueProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.SimpleIapProduct
import fi.selbenix.maggio.library.editions.RequestCompletable
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProvider
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.news.InjectionContextProvider
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleHttpUrlFactory
import fi.selbenix.maggio.library.news.generateMraidInjectionContext
import fi.selbenix.maggio.library.news.paywall.PurchaseFlowWebViewCallbacks
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LogOutInteractor
import fi.selbenix.maggio.library.ui.ScreenTrackerHolder
import fi.selbenix.maggio.library.ui.WebViewMediaUploadHelper
import fi.selbenix.maggio.library.util.IUniversalLinkOpener
import fi.selbenix.maggio.library.util.toFileUrl
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.rxjava.Single
import java.util.UUID

/**
 * A null httpServerPort makes every screen load as a file URL instead of through the local server.
 * accessInformation is subscribed again on each updateHtmlContext call, so its value can change
 * between refreshes.
 */
class PurchaseFlowViewPresenter @JvmOverloads constructor(
    private val httpServerPort: Int? = null,
    private val htmlProvider: AssetPackHtmlProvider,
    private val initialHtmlFile: AssetPackHtmlFile,
    private val containerView: ViewGroup,
    private val paywall: NewsPaywall?,
    private val iapContext: PaywallIapContext?,
    private val accessInformation: Single<String>,
    val initialContext: String = "",
    private val configuration: Configuration = Configuration(),
    private val mediaUploadHelper: WebViewMediaUploadHelper? = null
) : PaywallJavascriptInterface.Listener,
    IssueAccessInformationProvider.Listener,
    PaywallIapContext.PurchaseErrorListener {
    private val context: Context = containerView.context
    private val logOutInteractor = LogOutInteractor(context)
    private val globalKeyValueStore: KeyValueStore = Maggio.getGlobalKeyValueStore(context)
    private val webViewHttpEventProcessor = WebViewHttpEventProcessor()
    /**
     * Construction throws if UserProfile.newInstance returns null, so a presenter never exists
     * without a profile.
     */
    private val userProfile = UserProfile.newInstance(containerView.context) ?: throw Exception("no userprofile")
    private val nativeRequestQueue = NativeRequestQueueProvider.INSTANCE.nativeRequestQueue
    private val screenTracker = ScreenTrackerHolder.screenTracker
    private val distEntitlementsProvider = DistEntitlementsProviderHolder.distEntitlementsProvider
    private val fsExecutor = ExecutorPool.fsExecutor
    private val uiExecutor = ExecutorPool.uiExecutor
    /**
     * These getters read Provider on every access rather than once. A provider registered after
     * construction is therefore seen, and each of them may be null at any call.
     */
    private val entitlementsProvider: EntitlementsProvider?
        get() = Provider.entitlementsProvider.get()
    private val issueAccessInformationProvider: IssueAccessInformationProvider?
        get() = Provider.issueAccessInformationProvider.get()
    private val purchaseInfoProvider: PurchaseInfoProvider?
        get() = Provider.purchaseInfoProvider.get()
    private val universalLinkOpener: IUniversalLinkOpener?
        get() = Provider.universalLinkOpener.value
    private val userTokenGateway: TokenGateway?
        get() = Provider.tokenGateway.get()

    /**
     * Set together with articleContext by presentView and read later by the web view callbacks and
     * updateHtmlContext. The callbacks overwrite its additionalContext.
     */
    private var injectionContext: InjectionContext? = null
    private var articleContext: NewsArticle? = null

    var listener: Listener? = null
    /**
     * Completed at most once: complete() clears it, so later complete() calls do nothing until a
     * new one is assigned.
     */
    var requestCompletable: RequestCompletable? = null
    private var mraidWebViewWrapper: MraidWebViewWrapper? = null
    /**
     * Cache of the last merged product list. iapProducts() uses it to keep per-product states that
     * the purchase info provider does not report.
     */
    private var iapProducts: List<SimpleIapProduct>? = null

    /**
     * Decides whether page loads and access updates refresh the page. RESTORING also lets a
     * full-access update close the flow.
     */
    private var state = State.UNKNOWN

    init {
        // Any IAP product update refreshes the page with the default merged product list and
        // isRestoring false.
        iapContext?.onUpdateIapProductsCallback = {
            updateHtmlContext()
        }
    }

    private fun complete() {
        requestCompletable?.complete()
        requestCompletable = null
    }

    /**
     * Merges the provider's products with the cache. PURCHASED entries come from the provider; all
     * others take the cached entry with the same id if there is one. For example, provider [A
     * PURCHASED, B] and cache [B PURCHASE_ERROR] give [A PURCHASED, B PURCHASE_ERROR]. Cached
     * products the provider no longer lists are dropped, and no provider gives an empty list.
     */
    private fun iapProducts(): List<SimpleIapProduct> {
        val all = purchaseInfoProvider?.allProducts ?: emptyList()
        return all.map { subscriptionProduct ->
            if (subscriptionProduct.state == SimpleIapProduct.State.PURCHASED) {
                subscriptionProduct
            } else {
                iapProducts?.find {
                    it.id == subscriptionProduct.id
                } ?: subscriptionProduct
            }
        }
    }

    @SuppressLint("AddJavascriptInterface")
    private fun loadHtmlFile(
        mraidWebViewWrapper: MraidWebViewWrapper?,
        file: AssetPackHtmlFile,
        userToken: String?,
        subscriptionToken: String?,
        injectionContext: InjectionContext?
    ) {
        // The interface is added on every load, including screen switches in the same web view,
        // always under the same JavaScript name.
        mraidWebViewWrapper?.webView?.addJavascriptInterface(PaywallJavascriptInterface(this@PurchaseFlowViewPresenter), "RichieAndroidPaywallJSI")

        if (httpServerPort != null) {
            // Only a context with a non-empty map is registered in InjectionContextProvider under
            // its UUID. Its path segment is then put into the base URL so the server can find it;
            // otherwise the segment is empty.
            val injectionContextParam =
                if (injectionContext != null && !injectionContext.context.isNullOrEmpty()) {
                    InjectionContextProvider.contexts[injectionContext.uuid.toString()] = injectionContext
                    "injectionContext-${injectionContext.uuid}/"
                } else {
                    ""
                }

            // Callers pass the article's publisherId and contentHash as userToken and
            // subscriptionToken. With no article, the app-assets base URL is used instead.
            val baseUrl = if (userToken != null) {
                NewsArticleHttpUrlFactory.articleAssets(httpServerPort, userToken, subscriptionToken, injectionContextParam)
            } else {
                NewsArticleHttpUrlFactory.appAssets(httpServerPort, injectionContextParam)
            }

            // The disk read runs on fsExecutor and the web view is touched only after the hop back
            // to uiExecutor in loadHtmlFileInBackground.
            fsExecutor.execute {
                loadHtmlFileInBackground(
                    htmlFile = file,
                    mraidWebViewWrapper = mraidWebViewWrapper,
                    baseUrl = baseUrl,
                    mimeType = "text/html",
                    encoding = "utf-8"
                )
            }
        } else {
            // Without a server, a file the provider cannot resolve disposes the presenter and
            // removes the web view from the container.
            val file = htmlProvider.file(file)
            if (file == null) {
                dispose(true)
            } else {
                val fileUrl = file.toFileUrl()
                mraidWebViewWrapper?.webView?.loadUrl(fileUrl)
            }
        }
    }

    fun loadHtmlFileInBackground(
        htmlFile: AssetPackHtmlFile,
        mraidWebViewWrapper: MraidWebViewWrapper?,
        baseUrl: String,
        mimeType: String,
        encoding: String
    ) {
        // Null when the provider cannot resolve the file. loadHtmlFileOnUi then disposes instead
        // of loading.
        val htmlFile = htmlProvider.file(htmlFile)?.let {
            Helpers.loadStringFromDisk(it)
        }
        uiExecutor.execute {
            loadHtmlFileOnUi(
                htmlFile,
                mraidWebViewWrapper,
                baseUrl,
                mimeType,
                encoding
            )
        }
    }

    fun loadHtmlFileOnUi(
        htmlFile: String?,
        mraidWebViewWrapper: MraidWebViewWrapper?,
        baseUrl: String,
        mimeType: String,
        encoding: String
    ) {
        if (htmlFile != null) {
            // Loading with baseUrl lets relative asset URLs in the page resolve against the local
            // server. An empty history URL is passed.
            mraidWebViewWrapper?.webView?.loadDataWithBaseURL(baseUrl, htmlFile, mimeType, encoding, "")
        } else {
            dispose(true)
        }
    }

    /**
     * These three helpers load into the current wrapper field. With no wrapper the load does
     * nothing visible, but in server mode the context is still registered.
     */
    private fun loadRegisterScreen(userToken: String?, subscriptionToken: String?, injectionContext: InjectionContext?) {
        loadHtmlFile(mraidWebViewWrapper, AssetPackHtmlFile.Register, userToken, subscriptionToken, injectionContext)
    }

    private fun loadSignInScreen(userToken: String?, subscriptionToken: String?, injectionContext: InjectionContext?) {
        loadHtmlFile(mraidWebViewWrapper, AssetPackHtmlFile.SignInScreen, userToken, subscriptionToken, injectionContext)
    }

    private fun loadSubscribeScreen(userToken: String?, subscriptionToken: String?, injectionContext: InjectionContext?) {
        loadHtmlFile(mraidWebViewWrapper, AssetPackHtmlFile.PaywallScreen, userToken, subscriptionToken, injectionContext)
    }

    /**
     * The cache is updated with the merged list before the override is applied. So the new state
     * of productIdentifier appears only in the list returned here; a later default refresh shows
     * the merged state again. No matching id returns the list unchanged.
     */
    private fun subscriptionProductsWithModifiedProduct(productIdentifier: String?, newState: SimpleIapProduct.State): List<SimpleIapProduct> {
        return iapProducts().also { iapProducts = it }.map { subscriptionProduct ->
            if (subscriptionProduct.id == productIdentifier) {
                SimpleIapProduct(subscriptionProduct.id, newState)
            } else {
                subscriptionProduct
            }
        }
    }

    /**
     * Returns at once without a wrapper. Otherwise it zips the MRAID injection script with the
     * access information; on success it runs the script first, then pushes products, remaining
     * free articles (0 with no paywall), profile and restoring flag. Errors are only logged, so
     * the page keeps its previous context.
     */
    private fun updateHtmlContext(
        subscriptionProducts: List<SimpleIapProduct> = iapProducts(),
        isRestoring: Boolean = false
    ) {
        val mraidWrapper = mraidWebViewWrapper ?: return

        val injectionContextSingle = generateMraidInjectionContext(
            articleContext?.publisherId,
            articleContext?.contentHash,
            injectionContext?.uuid?.toString()
        )

        val mergedSingle = Singles.zipToTuple(
            injectionContextSingle,
            accessInformation
        )

        mergedSingle.subscribeBy(
            onSuccess = {
                mraidWrapper.evaluateJavascript(it.first)
                PaywallHtmlContext.updateContext(
                    mraidWrapper,
                    paywall?.numberOfRemainingFreeArticles ?: 0,
                    subscriptionProducts,
                    it.second,
                    userProfile,
                    isRestoring,
                    iapContext
                )
            },
            onError = { Log.warn("Error generating Mraid injection context: $it") }
        )
    }

    /**
     * Builds a fresh wrapper with full-size layout, DOM storage and a fixed view id, wires its
     * callbacks and starts the first load. The wrapper is returned before presentView stores it in
     * the field.
     */
    private fun webView(
        file: AssetPackHtmlFile,
        articleContext: NewsArticle?,
        injectionContext: InjectionContext?
    ): MraidWebViewWrapper {
        val mraidWebViewWrapper = MraidWebViewWrapper(context, globalKeyValueStore, nativeRequestQueue, configuration.isNestedScrollView)
        val webView = mraidWebViewWrapper.webView
        webView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        webView.settings.domStorageEnabled = true
        webView.id = R.id.m_purchase_flow_web_view

        // The host listener is captured now, so the callbacks below that use the local value keep
        // the listener set before presentView. onClose reads the field and sees later changes.
        val listener = listener
        mraidWebViewWrapper.setListener(object : MraidWebViewWrapper.Listener {
            override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
                return null
            }

            override fun onLinkClicked(url: String?) {
            }

            // Returning true means the URL was handled here and the web view must not navigate on
            // its own.
            override fun contentInterceptedByClient(url: String): Boolean {
                val callback = PurchaseFlowWebViewCallbacks.onCallback(url)
                // Every intercepted URL overwrites additionalContext with that callback's params,
                // including URLs that fall through to the checks below.
                injectionContext?.additionalContext = callback.params

                when (callback) {
                    is PurchaseFlowWebViewCallbacks.Callback.ReturnToFrontPage -> {
                        listener?.onCloseButtonClicked()
                        complete()
                        return true
                    }
                    is PurchaseFlowWebViewCallbacks.Callback.CloseView -> {
                        listener?.onCloseViewRequest()
                        return true
                    }
                    is PurchaseFlowWebViewCallbacks.Callback.ResetMeter -> {
                        listener?.onResetMeterClicked()
                        return true
                    }
                    is PurchaseFlowWebViewCallbacks.Callback.SignIn -> {
                        // Routed to the universal link opener only when configured and an opener
                        // exists; otherwise the matching local screen replaces the page in the
                        // same web view.
                        if (handleActionsAsUniversalLinks()) {
                            handleUniversalLink(url)
                        } else {
                            loadSignInScreen(articleContext?.publisherId, articleContext?.contentHash, injectionContext)
                        }
                        return true
                    }
                    is PurchaseFlowWebViewCallbacks.Callback.Register -> {
                        if (handleActionsAsUniversalLinks()) {
                            handleUniversalLink(url)
                        } else {
                            loadRegisterScreen(articleContext?.publisherId, articleContext?.contentHash, injectionContext)
                        }
                        return true
                    }
                    is PurchaseFlowWebViewCallbacks.Callback.Subscribe -> {
                        if (handleActionsAsUniversalLinks()) {
                            handleUniversalLink(url)
                        } else {
                            loadSubscribeScreen(articleContext?.publisherId, articleContext?.contentHash, injectionContext)
                        }
                        return true
                    }
                    is PurchaseFlowWebViewCallbacks.Callback.UniversalLink -> {
                        handleUniversalLink(callback.url)
                        return true
                    }
                    else -> {}
                }

                // Pages from the local server stay in this web view.
                if (Uri.parse(url).host == "localhost") {
                    mraidWebViewWrapper.webView.loadUrl(url)
                    return true
                }

                // Other URLs the opener recognises are handed to it. Returning false for the rest
                // leaves them to the wrapper's default handling.
                if (universalLinkOpener != null && universalLinkOpener!!.isUniversalLink(url)) {
                    handleUniversalLink(url)
                    return true
                }

                return false
            }

            override fun skipOverrideUrlLoading(webView: View, url: String): Boolean {
                return false
            }

            override fun onClose() {
                this@PurchaseFlowViewPresenter.listener?.onCloseButtonClicked()
            }

            override fun onOpenSignIn() {
                loadSignInScreen(articleContext?.publisherId, articleContext?.contentHash, injectionContext)
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
            }

            override fun onWebViewLoadFailed(errorCode: Int, description: String?, failingUrl: String?) {
            }

            // Only in UNKNOWN does a finished load refresh the page, so a sign-in, purchase or
            // restore in progress is not reset by a reload.
            override fun onWebViewLoaded(isMainPageFinished: Boolean) {
                when (state) {
                    State.UNKNOWN -> updateHtmlContext()
                    State.WAITING_FOR_SIGN_IN -> { /* No-op */ }
                    State.PURCHASING -> { /* No-op */ }
                    State.RESTORING -> { /* No-op */ }
                }
            }

            override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
            }

            override fun onHideCustomView() {
            }

            override fun onEventReceived(eventName: String?, eventParams: String?) {
                webViewHttpEventProcessor.processEvent(eventName, eventParams, articleContext?.publisherId, articleContext?.contentHash)
            }

            override fun onConsoleMessage(message: String?) {
            }

            override fun onSetSwipingEnabled(swipingEnabled: Boolean) {
            }

            override fun onSetConsent(consentJson: String) {
            }

            override fun onPageCommitVisible(view: WebView, url: String) {
            }

            override fun onShowFileChooser(
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: WebChromeClient.FileChooserParams?
            ): Boolean {
                // With no media upload helper the chooser is not shown and false is returned.
                return mediaUploadHelper?.showMediaChooserIfSupported(context, filePathCallback, fileChooserParams) ?: false
            }
        })

        loadHtmlFile(mraidWebViewWrapper, file, articleContext?.publisherId, articleContext?.contentHash, injectionContext)

        return mraidWebViewWrapper
    }

    /**
     * removeWebViewFromContainerView false keeps the view in the layout but still disposes the
     * wrapper. After this, updateHtmlContext and screen loads do nothing until presentView runs
     * again.
     */
    fun dispose(removeWebViewFromContainerView: Boolean) {
        if (removeWebViewFromContainerView) {
            containerView.removeView(mraidWebViewWrapper?.webView)
        }

        mraidWebViewWrapper?.dispose()
        mraidWebViewWrapper = null
        // Undoes both registrations made in presentView.
        issueAccessInformationProvider?.removeAccessInformationUpdatesListener(this)
        distEntitlementsProvider?.removeAccessInformationUpdatesListener(this)

        screenTracker.currentScreenChanged("PurchaseFlowClosed")
    }

    /**
     * Every state refreshes the page. While restoring, full access to everything also closes the
     * flow; exceptions from the access check are logged and the flow stays open.
     */
    override fun issueAccessInformationProviderDidUpdateAccessInformation(accessInformationProvider: IssueAccessInformationProvider) {
        when (state) {
            PurchaseFlowViewPresenter.State.UNKNOWN -> updateHtmlContext()
            PurchaseFlowViewPresenter.State.WAITING_FOR_SIGN_IN -> updateHtmlContext()
            PurchaseFlowViewPresenter.State.PURCHASING -> updateHtmlContext()
            PurchaseFlowViewPresenter.State.RESTORING -> {
                updateHtmlContext()
                try {
                    if (accessInformationProvider.accessToEverything() == IssueAccess.HAS_ACCESS) {
                        dispose(true)
                    }
                } catch (e: Throwable) {
                    Log.warn(e)
                }
            }
        }
    }

    override fun issueAccessInformationUpdateDidFailWithError(
        accessInformationProvider: IssueAccessInformationProvider,
        error: Throwable
    ) {
        // A failed update drops any in-progress state, so the next page load refreshes the page
        // again.
        state = State.UNKNOWN
        updateHtmlContext()
    }

    override fun onPurchaseError(productIdentifier: String) {
        // Only this update shows the failed product as PURCHASE_ERROR; see
        // subscriptionProductsWithModifiedProduct.
        updateHtmlContext(subscriptionProductsWithModifiedProduct(productIdentifier, SimpleIapProduct.State.PURCHASE_ERROR))
    }

    override fun onRestorePurchases() {
        // The state is set before the refresh so the access update that follows the restore can
        // close the flow.
        state = State.RESTORING
        updateHtmlContext(isRestoring = true)
        listener?.onRestorePurchases()
    }

    override fun onSignIn(email: String, userId: String, userToken: String) {
        // The previous session is logged out first. The new token, profile fields, entitlement
        // sign-in and analytics are applied only in the completion callback, which then completes
        // the pending request.
        logOutInteractor.logOut(true) {
            state = State.WAITING_FOR_SIGN_IN

            userTokenGateway?.setToken(userToken)
            userProfile.userName = email
            userProfile.externalUserId = userId
            entitlementsProvider?.userSignIn()
            LibraryAnalytics.setSignedIn(true)
            LibraryAnalytics.write(Event.create("Sign in successful"))
            complete()
        }
    }

    override fun onStartPurchase(productIdentifier: String) {
        // PURCHASING is set before the host starts the purchase, so page loads during the purchase
        // do not refresh the page.
        state = State.PURCHASING
        listener?.onStartPurchase(productIdentifier)
        updateHtmlContext(subscriptionProductsWithModifiedProduct(productIdentifier, SimpleIapProduct.State.PURCHASING))
    }

    fun presentView(articleContext: NewsArticle? = null, injectionContext: InjectionContext? = null) {
        // Already shown in the container
        val currentWebView = mraidWebViewWrapper?.webView
        // Only a web view still attached to this container blocks the call. A wrapper that is
        // present but detached is replaced by a new one, and listeners are added again.
        if (currentWebView != null && containerView.indexOfChild(currentWebView) != -1) {
            return
        }

        issueAccessInformationProvider?.addAccessInformationUpdatesListener(this)
        distEntitlementsProvider?.addAccessInformationUpdatesListener(this)
        this.articleContext = articleContext
        this.injectionContext = injectionContext
        screenTracker.currentScreenChanged("PurchaseFlowDisplayed")

        mraidWebViewWrapper = webView(initialHtmlFile, articleContext, injectionContext)
        // The background is made transparent so the container shows through areas the page leaves
        // empty.
        mraidWebViewWrapper?.webView?.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        mraidWebViewWrapper?.webView?.setBackgroundColor(Color.TRANSPARENT)
        containerView.addView(mraidWebViewWrapper?.webView)
    }

    /**
     * True only when the configuration asks for it and an opener is currently provided.
     */
    private fun handleActionsAsUniversalLinks() =
        configuration.handleActionsAsUniversalLinks && universalLinkOpener != null

    /**
     * Null when no opener is provided; the open callback is empty.
     */
    private fun handleUniversalLink(url: String) = universalLinkOpener?.tryToOpenUniversalLink(url) {}

    fun updateContext() {
        updateHtmlContext()
    }

    /**
     * UNKNOWN is both the initial state and the state after a failed access update.
     */
    enum class State {
        UNKNOWN,
        WAITING_FOR_SIGN_IN,
        PURCHASING,
        RESTORING
    }

    /**
     * Host callbacks; the presenter never removes itself from the container for these except
     * through dispose.
     */
    interface Listener {
        fun onCloseButtonClicked()

        fun onResetMeterClicked()

        fun onRestorePurchases()

        fun onStartPurchase(productIdentifier: String?)

        fun onCloseViewRequest()
    }

    /**
     * isNestedScrollView is passed to the wrapper. handleActionsAsUniversalLinks only matters when
     * an opener exists.
     */
    data class Configuration(
        val handleActionsAsUniversalLinks: Boolean = false,
        val isNestedScrollView: Boolean = false,
    )

    /**
     * uuid keys the InjectionContextProvider registry and the MRAID context. context is the map
     * served to the page, and additionalContext is replaced by web view callback params.
     */
    interface InjectionContext {
        val uuid: UUID
        var additionalContext: Map<String, String>
        val context: Map<String, Any?>?
    }

    class InjectionContextDefault(
        override var additionalContext: Map<String, String> = emptyMap()
    ) : InjectionContext {
        override val uuid = UUID.randomUUID()
        /**
         * A snapshot taken at construction: later assignments to additionalContext do not change
         * context. An empty default map also keeps it out of the server registry.
         */
        override val context: Map<String, Any?> = additionalContext
    }

    class InjectionContextCatalogEntry(
        val catalogEntry: CatalogEntry? = null,
        override var additionalContext: Map<String, String> = emptyMap()
    ) : InjectionContext {
        override val uuid = UUID.randomUUID()
        /**
         * Rebuilt on each read, so it reflects the current additionalContext. Catalog fields sit
         * under "issue" and additionalContext keys are added at the top level; an "issue" key in
         * additionalContext replaces the nested map.
         */
        override val context: Map<String, Any?>
            get() {
                return mutableMapOf<String, Any?>().apply {
                    catalogEntry?.let {
                        put("issue", mutableMapOf<String, Any?>().apply {
                            put("IssueName", it.name)
                            put("ProductTag", it.productTag)
                            put("ProductName", it.productName)
                            // Product and Organization are added only when present; the other
                            // issue keys are always put, even with null values.
                            it.product?.let { product -> put("Product", product) }
                            put("IssueGuid", it.guid)
                            it.organizationTag?.let { organisationTag -> put("Organization", organisationTag) }
                        })
                    }
                    putAll(additionalContext)
                }
            }
    }

    class InjectionContextEdition(
        val edition: Edition? = null,
        override var additionalContext: Map<String, String> = emptyMap()
    ) : InjectionContext {
        override val uuid = UUID.randomUUID()
        /**
         * Like the catalog version but every issue key is always put, so Organization may be null.
         * Without an edition only additionalContext remains.
         */
        override val context: Map<String, Any?>
            get() {
                return mutableMapOf<String, Any?>().apply {
                    edition?.let {
                        put("issue", mutableMapOf<String, Any?>().apply {
                            put("IssueName", it.title)
                            put("ProductTag", it.productTag)
                            put("ProductName", it.productName)
                            put("IssueGuid", it.id)
                            put("Organization", it.organizationTag)
                        })
                    }
                    putAll(additionalContext)
                }
            }
    }
}
