/*
 * Turns search text into a feed URL and runs it through a temporary feed provider. Each resulting
 * feed, which may be null, is pushed to subscribers of getContentAvailable. Only the latest
 * search's provider stays attached, and refresh re-runs it.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

class SearchNewsInteractor(urlTemplate: String, private val id: String?): NewsFeedProvider.NewsFeedUpdateListener {
    data class SearchResult(val feed: NewsFeed?)

    private val urlProvider = SearchFeedURLProvider(urlTemplate)
    private val feedProviderFactory: NewsFeedProviderFactory? = NewsFeedProviderFactoryHolder.factory
    private var currentSearchResultFeedProvider: NewsFeedProvider? = null

    /**
     * A PublishSubject emits no past values, so a subscriber sees only results that arrive after
     * it subscribes.
     */
    private val skipLayoutSubject: PublishSubject<SearchResult> = PublishSubject.create()

    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
       skipLayoutSubject.onNext(SearchResult(feed))
    }

    fun update(text: String) {
        // Text that yields no URL is ignored, and the current provider stays in place.
        val url = urlProvider.getUrl(text) ?: return
        feedProviderFactory?.getTemporalFeedProvider(url, id)?.also {
            // The previous provider is detached before switching, so its later updates no longer
            // reach subscribers.
            currentSearchResultFeedProvider?.removeListener(this)
            it.addListener(this)
            it.update()
            currentSearchResultFeedProvider = it
        }
    }

    fun getContentAvailable(): Observable<SearchResult> = skipLayoutSubject

    fun refresh() {
        currentSearchResultFeedProvider?.update()
    }

}
