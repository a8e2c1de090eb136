package fi.selbenix.maggio.library.paywall

import java.util.UUID

/**
 * Told when the access state of one article may have changed.
 */
interface NewsPaywallArticleAccessStateListener {
    /**
     * Called per article; a change affecting all articles goes through NewsPaywallStateListener.
     */
    fun newsPaywallDidChangeAccessState(newsPaywall: NewsPaywall, article: UUID)
}
