/*
 * Builds PurchaseFlowViewPresenter instances for named HTML assets, reusing the port, HTML
 * provider, paywall, IAP context, access information and purchase manager held by the factory.
 * Each presenter gets a new PurchaseFlowInteractor as its listener. That interactor is wired to
 * the same presenter, purchase manager and IAP context, plus the optional onDismiss.
 */
package fi.selbenix.maggio.library.paywall

import android.view.ViewGroup

import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.ui.WebViewMediaUploadHelper
import fi.selbenix.rxjava.Single

internal class PurchaseFlowViewPresenterFactory(
        private val httpServerPort: Int,
        private val htmlProvider: AssetPackHtmlProvider,
        private val containerView: ViewGroup,
        private val paywall: NewsPaywall?,
        private val iapContext: PaywallIapContext?,
        private val accessInformation: Single<String>,
        private val purchaseManager: PurchaseManager?
) {
    fun presenterFromAsset(assetName: String, container: ViewGroup? = null, configuration: PurchaseFlowViewPresenter.Configuration = PurchaseFlowViewPresenter.Configuration(), mediaUploadHelper: WebViewMediaUploadHelper? = null, onDismiss: (() -> Unit)? = null): PurchaseFlowViewPresenter {
        val htmlFile = AssetPackHtmlFile.File(assetName)
        // A null container falls back to the factory's containerView.
        val presenter =
                PurchaseFlowViewPresenter(httpServerPort, htmlProvider, htmlFile, container
                        ?: containerView, paywall, iapContext, accessInformation, configuration = configuration, mediaUploadHelper = mediaUploadHelper)
        // The listener is attached after construction because the interactor needs the presenter
        // instance.
        presenter.listener = PurchaseFlowInteractor(presenter, purchaseManager, iapContext, onDismiss)
        return presenter
    }
}
