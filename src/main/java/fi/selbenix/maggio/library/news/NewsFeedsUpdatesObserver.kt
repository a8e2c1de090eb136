/*
 * Gathers news feed providers for the user profile's filtered tab configurations plus the locally
 * stored feed ids, attaches one shared listener to each, and republishes the latest successful
 * feeds of all providers as one list. The provider set is rebuilt at construction and on each
 * emission of the local id list, and any non-null feed update sends a new snapshot.
 */
package fi.selbenix.maggio.library.news

import android.content.SharedPreferences
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.PublishSubject

class NewsFeedsUpdatesObserver(
    private val userProfile: UserProfile,
    private val sharedPreferences: SharedPreferences,
) {

    private val newsFeedProviders = mutableListOf<NewsFeedProvider>()
    private val feedsPublisher = PublishSubject.create<List<NewsFeed>>()
    private val localNewsFeedIdListManager = LocalNewsFeedIdListManager(sharedPreferences)
    private val newsProviderListener = object : NewsFeedProvider.NewsFeedUpdateListener {
        override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
            if (feed != null) {
                onFeedsUpdated()
            }
        }
    }
    private val disposeBag = CompositeDisposable()

    init {
        localNewsFeedIdListManager.updatedIdsObservable
            .subscribeBy(onNext = { updateFeedsListener() })
            .disposeIn(disposeBag)
        updateFeedsListener()
    }

    private fun onFeedsUpdated() {
        // Providers with no successful update yet are left out, so the list can be shorter than
        // the provider count.
        feedsPublisher.onNext(newsFeedProviders.mapNotNull { it.lastSuccessfulUpdate })
    }

    /**
     * Subscribers get only snapshots sent after they subscribe, because a PublishSubject keeps no
     * earlier value.
     */
    fun getFeedsObservable(): Observable<List<NewsFeed>> {
        return feedsPublisher
    }

    private fun updateFeedsListener() {
        // Removing the shared listener first keeps replaced providers from sending snapshots after
        // the rebuild.
        for (newsFeedProvider in newsFeedProviders) {
            newsFeedProvider.removeListener(newsProviderListener)
        }
        newsFeedProviders.clear()

        val newListOfNewsFeedProvides = userProfile.tabConfigurationsFilteredWithTabGroups?.toMutableList()
        val localNewsFeedIds = localNewsFeedIdListManager.ids.mapNotNull { id ->
            userProfile.tabConfigurations?.firstOrNull { it.identifier == id }
        }
        // When the filtered tab list is null, the local feeds are dropped too, since addAll runs
        // on that nullable list.
        newListOfNewsFeedProvides?.addAll(localNewsFeedIds)

        newListOfNewsFeedProvides
            .orEmpty()
            .mapNotNull { it.newsFeedConfig }
            .mapNotNull { config -> NewsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(config) }
            .let { newsFeedProviders.addAll(it) }

        for (newsFeedProvider in newsFeedProviders) {
            newsFeedProvider.addListener(newsProviderListener)
        }
    }
}
