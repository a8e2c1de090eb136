/*
 * Marks which route granted access to a news article.
 */
package fi.selbenix.maggio.library.paywall

public sealed class NewsArticleAccessSource {
    object AccessToEverything : NewsArticleAccessSource()
    object Free : NewsArticleAccessSource()
    object Entitlements : NewsArticleAccessSource()
    object Meter : NewsArticleAccessSource()
}
