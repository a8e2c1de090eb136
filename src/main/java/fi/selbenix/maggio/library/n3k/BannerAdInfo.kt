/*
 * Holds a single news banner ad as a data value.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.news.banner.NewsBannerAd

data class BannerAdInfo(
  val bannerAd: NewsBannerAd,
)
