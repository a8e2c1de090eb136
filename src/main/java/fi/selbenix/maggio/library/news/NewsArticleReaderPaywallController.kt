/*
 * Connects a news article reader to the paywall by showing a meter strip, the purchase-flow
 * screens and the meter overlay for one article. When a paywall exists, construction adds the
 * strip view to the meter container and registers this object for paywall state and per-article
 * access changes. Each change reloads a view model that sizes the strip, may open the initial
 * paywall screen and, once the feed article is fetched, lets the overlay adjust the article
 * container. At most one PurchaseFlowViewPresenter is held; closing it either goes back or emits
 * on closeListener. onDestroy disposes the subscriptions and removes the state listener.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.PurchaseManagerProvider
import fi.selbenix.maggio.library.billing.purchaseWithSubscriptionUpgradeCheck
import fi.selbenix.maggio.library.news.analytics.PaywallAnalyticsHelperKt
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.paywall.PaywallMeterOverlay
import fi.selbenix.maggio.library.news.paywall.PaywallMeterStripView
import fi.selbenix.maggio.library.news.paywall.ViewModelProvider
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallArticleAccessStateListener
import fi.selbenix.maggio.library.paywall.NewsPaywallStateListener
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.SubscriptionRestoreUiNotifier
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.PublishSubject
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Implements the paywall, presenter and overlay callback interfaces so that every one of them
 * calls back into this single object.
 */
internal class NewsArticleReaderPaywallController(
    private val context: Activity,
    internal val article: NewsArticle,
    private val httpServer: NewsArticleHttpServer,
    private val httpServerPort: Int,
    private val meterContainerView: ViewGroup,
    private val overlayContainer: ViewGroup,
    internal val webViewHolder: WebViewHolder,
    newsArticlesDisplayConfiguration: NewsArticlesDisplayConfiguration
) :
    NewsPaywallArticleAccessStateListener,
    PurchaseFlowViewPresenter.Listener,
    PaywallMeterOverlay.Listener,
    PaywallInfoProvider,
    NewsPaywallStateListener {

    /**
     * Event emitted whenever paywall is to be closed.
     */
    private val closeSubject = PublishSubject.create<Unit>()
    /**
     * Exposed under the Observable type so subscribers only receive the close events and do not
     * see onNext.
     */
    val closeListener = closeSubject as Observable<Unit>

    /**
     * Event emitted when the article becomes accessible.
     */
    internal val articleBecameAccessibleSubject = PublishSubject.create<Unit>()
    val articleBecameAccessibleListener = articleBecameAccessibleSubject as Observable<Unit>

    val resources: Resources = context.resources
    /**
     * Read once at construction; when null, no strip is added, no listeners are registered and
     * access information falls back to "unknown".
     */
    val paywall: NewsPaywall? = Provider.paywall.value
    private val newsPaywallHtmlProvider: AssetPackHtmlProvider = AssetPackHtmlProvider.INSTANCE
    private val subscriptionRestoreUiNotifier = SubscriptionRestoreUiNotifier(context = { context })

    val paywallViewModelProvider = ViewModelProvider(paywall, newsPaywallHtmlProvider)

    /**
     * Restores started from this context are always reported as user-triggered, and their results
     * go to the restore notifier.
     */
    private val paywallIapContext: PaywallIapContext = PaywallIapContext(
        restoreIsTriggeredByUser = { true },
        onRestoreSubscriptionCallback = subscriptionRestoreUiNotifier::notifyUserIfNeeded
    )
    private val productDetailManagerProvider = PurchaseManagerProvider
    /**
     * May be null; every use goes through a safe call, so purchases and restores are then silently
     * skipped.
     */
    private val purchaseManager = productDetailManagerProvider.productDetailManager(context, paywallIapContext)

    private val globalKeyValueStore = Maggio.getGlobalKeyValueStore(context)
    /**
     * The overlay gets this controller both as its listener and as its info provider, so overlay
     * actions come back through the PaywallMeterOverlay.Listener methods below.
     */
    internal val paywallMeterOverlay = PaywallMeterOverlay(
        context = context,
        globalKeyValueStore = globalKeyValueStore,
        listener = this,
        paywallInfoProvider = this,
        iapContext = paywallIapContext,
        accessInformation = paywall?.accessHtmlContextStateForArticle(article)
            ?: Single.just("unknown")
    )

    /**
     * Non-null while a purchase-flow screen is open; updatePaywallScreen checks it so a reload
     * cannot replace a screen the user already opened.
     */
    private var purchaseFlowViewPresenter: PurchaseFlowViewPresenter? = null
    private val disposeBag = CompositeDisposable()

    private var paywallMeterStripView: PaywallMeterStripView? = null

    init {
        // The overlay constructor does not take the server, so it is assigned right after.
        paywallMeterOverlay.httpServer = httpServer
        if (paywall != null) {
            paywallMeterStripView = PaywallMeterStripView(
                context,
                newsArticlesDisplayConfiguration.paymeterBackgroundColor.colorForCurrentTheme(context),
                newsArticlesDisplayConfiguration.paymeterTextColor.colorForCurrentTheme(context)
            ).also {
                // A tap on the strip's get-access button opens the subscribe flow.
                it.setOnGetAccessClickListener(::handleGetAccessClick)
                meterContainerView.addView(it)
            }

            paywall.addStateListener(this)
            // The article listener is keyed by the article UUID, so only access changes for this
            // article reach newsPaywallDidChangeAccessState.
            paywall.addArticleListener(this, article.uuid())
        }
    }

    fun onDestroy() {
        disposeBag.dispose()
        paywall?.removeStateListener(this)
    }

    /**
     * Loads the view model and then updates three things in order: the initial paywall screen, the
     * meter strip, and (asynchronously) the overlay. The view model and feed lookup use the passed
     * article, while any screen opened here presents the controller's own article.
     */
    fun updatePaywallForArticle(article: NewsArticle) {
        paywallViewModelProvider.viewModel(article = article)
            .subscribeBy(
                onSuccess = { viewModel ->
                    updatePaywallScreen(htmlFile = viewModel.paywallFile)

                    updateMeterStrip(viewModel.meterStripText, viewModel.meterStripGetAccessText)
                    Scopes.main.launch {
                        // Any of the three null results ends the coroutine quietly and any thrown
                        // error is logged and ends it, so the overlay is adjusted only when a feed
                        // article was resolved.
                        val feedArticle = runCatching {
                            val networking = Provider.newsNetworking.value
                                ?: return@launch
                            val feedArticleRef = networking.articleFeedArticle(
                                publisherId = article.publisherId,
                                contentHash = article.contentHash,
                            ) ?: return@launch
                            feedArticleRef.valueOrThrow()
                                ?: return@launch
                        }.getOrElse { error ->
                            Log.error("Error fetching article ${article.publisherId}/${article.contentHash}: $error")
                            return@launch
                        }

                        // Runs on the main scope because it touches the views inside the web view
                        // container.
                        paywallMeterOverlay.adjustViewsForPaywall(
                            viewModel = viewModel,
                            containerView = webViewHolder.containerView,
                            article = feedArticle,
                        )
                    }
                }
            )
            .disposeIn(disposeBag)
    }

    /**
     * Opens the register screen; additionalContext is passed on to the presenter's injection
     * context.
     */
    private fun showPaywallRegister(additionalContext: Map<String, String>) = showPaywall(
        htmlFile = AssetPackHtmlFile.Register,
        initialContext = PurchaseFlowType.PURCHASE_FLOW_CONTEXT_REGISTER,
        additionalContext = additionalContext
    )

    private fun showPaywallSubscribe(additionalContext: Map<String, String>) = showPaywall(
        htmlFile = AssetPackHtmlFile.PaywallScreen,
        initialContext = PurchaseFlowType.PURCHASE_FLOW_CONTEXT_PURCHASE,
        additionalContext = additionalContext
    )

    /**
     * Public so the sign-in screen can also be opened from outside this controller.
     */
    fun showPaywallSignIn(additionalContext: Map<String, String>) = showPaywall(
        htmlFile = AssetPackHtmlFile.SignInScreen,
        initialContext = PurchaseFlowType.PURCHASE_FLOW_CONTEXT_SIGN_IN,
        additionalContext = additionalContext
    )

    /**
     * Builds a new presenter for the given screen and stores it as the current flow, with access
     * information falling back to "unknown" without a paywall.
     */
    private fun showPaywall(
        htmlFile: AssetPackHtmlFile,
        initialContext: PurchaseFlowType,
        additionalContext: Map<String, String>
    ) {
        purchaseFlowViewPresenter = PurchaseFlowViewPresenter(
            httpServerPort,
            newsPaywallHtmlProvider,
            htmlFile,
            overlayContainer,
            paywall,
            paywallIapContext,
            paywall?.accessHtmlContextStateForArticle(article)
                ?: Single.just("unknown"),
            initialContext.value
        ).apply {
            // The listener is set before presentView so callbacks raised while presenting reach
            // this controller.
            listener = this@NewsArticleReaderPaywallController
            presentView(article, PurchaseFlowViewPresenter.InjectionContextDefault(additionalContext))
        }
    }

    private fun handleGetAccessClick(@Suppress("UNUSED_PARAMETER") view: View) {
        // Opens the subscribe flow with no extra parameters, then records the tap for analytics.
        onPaywallMeterSubscribe(params = mapOf())
        PaywallAnalyticsHelperKt.onPaymeterGetAccessTapped(article)
    }

    /**
     * Can be called when the INITIAL purchase screen should be opened.
     */
    private fun updatePaywallScreen(htmlFile: AssetPackHtmlFile?) {
        // Do not update if we have already opened the initial purchase view.
        if (purchaseFlowViewPresenter != null) {
            // For example, if the paywall state changes while the sign-in screen is open, the
            // reload leaves that screen in place.
            return
        }

        if (htmlFile == null) {
            // A null file means the view model asks for no paywall screen.
            return
        }

        // Opened with the PAYWALL context, which onCloseButtonClicked treats as the root screen
        // whose close also closes the reader.
        showPaywall(htmlFile, PurchaseFlowType.PURCHASE_FLOW_CONTEXT_PAYWALL, mapOf())
    }

    private fun startPurchase(skuDetailName: String, listener: PaywallIapContext.PurchaseErrorListener?) {
        // An unknown product identifier returns before the error listener is changed.
        val product = paywallIapContext.productForIdentifier(skuDetailName) ?: return

        // Set before the purchase starts so failures are reported to the UI that began it
        // (presenter or overlay).
        paywallIapContext.purchaseErrorListener = listener
        purchaseManager?.purchaseWithSubscriptionUpgradeCheck(product)
    }

    /////////////////////////////////////////////
    //// Paywall Article access state
    ////////////////////////////////////////////

    override fun requestMeteredAccessToArticle(article: NewsArticle) {}

    /**
     * The UUID argument is not used; access is always checked for this controller's article. The
     * view is reloaded for every state, and the accessible event fires only after that reload has
     * been started.
     */
    override fun newsPaywallDidChangeAccessState(newsPaywall: NewsPaywall, article: UUID) {
        newsPaywall.accessStateForArticle(this.article)
            .subscribeBy(
                onSuccess = { articleAccessState ->
                    if (articleAccessState is NewsArticleAccessState.CanBeAccessedViaMeteredPaywall) {
                        // Metered access is requested as soon as the article qualifies for it.
                        newsPaywall.requestMeteredAccessToArticle(this.article)
                    }

                    updatePaywallForArticle(this.article)

                    if (articleAccessState is NewsArticleAccessState.HasAccess) {
                        articleBecameAccessibleSubject.onNext(Unit)
                    }
                }
            )
            .disposeIn(disposeBag)
    }

    /////////////////////////////////////////////
    //// Paywall state
    /////////////////////////////////////////////

    override fun newsPaywallDidChangeState(newsPaywall: NewsPaywall) {
        // Any general paywall state change reloads the view model for this article.
        updatePaywallForArticle(article = article)
    }

    override fun onPaywallMeterRegister(params: Map<String, String>) =
        showPaywallRegister(params)

    override fun onPaywallMeterSignIn(params: Map<String, String>) =
        showPaywallSignIn(params)

    override fun onPaywallMeterSubscribe(params: Map<String, String>) =
        showPaywallSubscribe(params)

    override fun onCloseButtonClicked() {
        // Example: presenter opened with PAYWALL gives false, so it is disposed without going back
        // and close is emitted; with SIGN_IN it gives true and only the screen closes. With no
        // presenter, null differs from the value, so nothing is emitted.
        val canGoBack = purchaseFlowViewPresenter?.initialContext !=
            PurchaseFlowType.PURCHASE_FLOW_CONTEXT_PAYWALL.value

        purchaseFlowViewPresenter?.dispose(canGoBack)
        purchaseFlowViewPresenter = null

        if (!canGoBack) {
            closeSubject.onNext(Unit)
        }
    }

    override fun onCloseViewRequest() {
        // Unlike onCloseButtonClicked, this always disposes with going back and never emits close.
        purchaseFlowViewPresenter?.dispose(true)
        purchaseFlowViewPresenter = null
    }

    override fun onRestorePurchases() {
        this.purchaseManager?.restorePurchases()
    }

    override fun onStartPurchase(productIdentifier: String?) {
        // A null identifier does nothing; errors are reported to the current presenter, which may
        // be null.
        startPurchase(productIdentifier ?: return, purchaseFlowViewPresenter)
    }

    override fun onPaywallOverlayStartPurchase(productIdentifier: String) {
        // Purchases started from the overlay report their errors back to the overlay.
        startPurchase(productIdentifier, paywallMeterOverlay)
    }

    /**
     * Closes any open flow first, then resets the paywall meter.
     */
    override fun onResetMeterClicked() {
        purchaseFlowViewPresenter?.dispose(true)
        purchaseFlowViewPresenter = null
        paywall?.debug_resetMeter()
    }

    private fun updateMeterVerticalSpace(height: Int) {
        // If the container has no layout params yet, its height stays unchanged.
        meterContainerView.layoutParams?.height = height
    }

    private fun updateMeterStrip(meterStripText: String?, meterStripGetAccessText: String?) {
        // Strip text present gives the strip its fixed dimension height; absent text collapses the
        // container to 0 and leaves the strip's text untouched.
        if (meterStripText != null) {
            updateMeterVerticalSpace(resources.getDimensionPixelSize(R.dimen.m_paywall_meter_strip_height))

            paywallMeterStripView?.setText(meterStripText)
            paywallMeterStripView?.setGetAccessText(meterStripGetAccessText)
        } else {
            updateMeterVerticalSpace(0)
        }
    }
}
