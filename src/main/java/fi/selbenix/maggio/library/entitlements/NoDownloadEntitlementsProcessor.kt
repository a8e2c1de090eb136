package fi.selbenix.maggio.library.entitlements

import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.maggio.library.paywall.PaywallViewPresenterHolder

/**
 * Handles an issue whose download the entitlements refused: the paywall for it is offered, as
 * the library screen does for its own downloads. Without an open library screen nothing is shown.
 */
class NoDownloadEntitlementsProcessor {
    fun processIssueWithNoAccessToDownload(issue: CatalogEntry?) {
        // A fresh, empty parameter map goes with each call; a null issue is passed on as it is.
        PaywallViewPresenterHolder.paywallViewPresenter?.showPaywallViewIfNeeded(issue, HashMap())
    }
}
