/*
 * Pairs a tapped push article's publisher item id with whether it was found.
 */
package fi.selbenix.maggio.library.analytics

data class PushArticleTapInfo(val publisherItemId: String, val wasFound: Boolean)
