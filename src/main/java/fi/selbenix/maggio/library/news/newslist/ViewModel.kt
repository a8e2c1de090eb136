/*
 * Immutable snapshot of which news-list views to show, built only through four factories for the
 * loading, loaded, failed and refreshing states. The loaded and refreshing states both show the
 * grid and carry the feed, and differ only in isRefreshing.
 */
package fi.selbenix.maggio.library.news.newslist

import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinatorHolder

class ViewModel private constructor(
    val isProgressBarVisible: Boolean,
    val isLoadingFailedViewVisible: Boolean,
    val isGridViewVisible: Boolean,
    val isRefreshing: Boolean,
    val newsFeed: NewsFeed?,
) {
    companion object {
        fun newLoadingViewModel(): ViewModel {
            // The progress bar stays hidden while the shared update coordinator reports that an
            // update is in progress.
            val isProgressBarVisible = !RemoteDataUpdateCoordinatorHolder.remoteDataUpdateCoordinator.isUpdating
            return ViewModel(isProgressBarVisible, false, false, false, null)
        }

        fun newLoadedViewModel(feed: NewsFeed?): ViewModel {
            return ViewModel(false, false, true, false, feed)
        }

        fun newLoadingFailedViewModel(): ViewModel {
            return ViewModel(false, true, false, false, null)
        }

        fun newRefreshingViewModel(feed: NewsFeed?): ViewModel {
            return ViewModel(false, false, true, true, feed)
        }
    }
}
