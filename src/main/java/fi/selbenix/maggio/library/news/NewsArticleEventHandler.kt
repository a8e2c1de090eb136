/*
 * Maps each article-list event to the matching SwiperViewController event and forwards it to the
 * swiper controller. After additions, it also refreshes the pager adapter's ads.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.swiper.SwiperViewController

internal class NewsArticleEventHandler(
  private val swiperController: SwiperViewController,
  private val newsPagerAdapter: NewsPagerAdapter
) : Function1<NewsArticleFragmentArticles.Event, Unit> {
  override fun invoke(event: NewsArticleFragmentArticles.Event) {
    val swiperEvent = when (event) {
      is NewsArticleFragmentArticles.Event.EntriesAdded -> SwiperViewController.Event.EntriesAdded(event.indexes)
      is NewsArticleFragmentArticles.Event.EntryRemoved -> SwiperViewController.Event.EntryRemoved(event.index)
      is NewsArticleFragmentArticles.Event.StateUpdated -> SwiperViewController.Event.StateUpdated
    }
    swiperController.let { it.handleEvent(swiperEvent) }
    // Only additions refresh ads, and only after the swiper has handled them; removals and state
    // updates skip it.
    if (swiperEvent is SwiperViewController.Event.EntriesAdded) {
      newsPagerAdapter.updateAds()
    }
  }
}
