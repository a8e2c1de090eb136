/*
 * Possible outcomes of checking article access, from Unknown through premium, metered and
 * no-access cases; only HasAccess carries data, the source that granted it.
 */
package fi.selbenix.maggio.library.paywall

public sealed class NewsArticleAccessState {
    public object Unknown : NewsArticleAccessState()
    public data class HasAccess(val source: NewsArticleAccessSource) : NewsArticleAccessState()
    public object NeedsPremiumAccess : NewsArticleAccessState()
    public object NeedsPremiumAccessWithPaywallOverlay : NewsArticleAccessState()
    public object MeteredPaywallNeedsEntitlements : NewsArticleAccessState()
    public object MeteredPaywallFull : NewsArticleAccessState()
    public object NoAccess : NewsArticleAccessState()
    public object CanBeAccessedViaMeteredPaywall : NewsArticleAccessState()
}
