package fi.selbenix.maggio.library.paywall

/**
 * The paywall presenter of the open library screen, for code outside it that needs to offer the
 * paywall; null while no library screen is open.
 */
object PaywallViewPresenterHolder {
    /**
     * Holds the presenter reachable until it is reset to null.
     */
    var paywallViewPresenter: PaywallViewPresenter? = null
}
