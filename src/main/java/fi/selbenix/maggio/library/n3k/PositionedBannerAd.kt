/*
 * Pairs a banner ad item with its laid-out position.
 */
package fi.selbenix.maggio.library.n3k

public data class PositionedBannerAd(
    val bannerAdItem: BannerAdItem,
    val positionedItem: PositionedItem
)
