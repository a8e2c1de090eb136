/*
 * Pairs banner ad details with a display item.
 */
package fi.selbenix.maggio.library.n3k

data class BannerAdItem(
  val bannerAdInfo: BannerAdInfo,
  val displayItem: DisplayItem
)
