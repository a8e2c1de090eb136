package fi.selbenix.maggio.library.news

/** Asked by the paywall meter overlay for metered access to the article it covers. */
interface PaywallInfoProvider {
    /**
     * Gives no result back to the overlay from this call.
     */
    fun requestMeteredAccessToArticle(article: NewsArticle)
}
