package fi.selbenix.maggio.library.paywall

/**
 * Told when the paywall's state changes for all articles: entitlements, meter use or a new meter
 * period.
 */
interface NewsPaywallStateListener {
    /**
     * The call carries no details; listeners read the new state from newsPaywall.
     */
    fun newsPaywallDidChangeState(newsPaywall: NewsPaywall)
}
