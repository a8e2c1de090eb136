/*
 * Refreshes the news feeds of selected tabs whenever the saved-article set changes, so feeds that
 * list saved articles stay current. The constructor subscribes at once and keeps the subscription
 * in its own CompositeDisposable. Tabs are matched by identifier against tabIds, which defaults to
 * the single id "saved".
 */
package fi.selbenix.maggio.library.news.savedarticles

import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit

internal class SavedArticlesRelatedFeedsUpdater(
    private val userProfile: UserProfile,
    private val tabIds: List<String> = listOf("saved"),
    savedArticlesObserver: Observable<Set<String>>
) {

    private val disposeBag = CompositeDisposable()

    init {
        // Changes that arrive within 500 ms of each other collapse into one refresh, so toggling
        // several articles quickly updates the feeds only once.
        val debouncedObserver = savedArticlesObserver.debounce(500, TimeUnit.MILLISECONDS)
        debouncedObserver.subscribeBy(onNext = { updateFeeds() }).disposeIn(disposeBag)
    }

    private fun updateFeeds() {
        // A null tab list, a tab without a news feed config, or no registered factory each skip
        // the refresh quietly.
        userProfile.tabConfigurationsFilteredWithTabGroups?.filter { tabConfig: TabConfiguration ->
            tabConfig.identifier in tabIds
        }.orEmpty()
            .forEach { tabConfig ->
                tabConfig.newsFeedConfig?.let { newsFeedConfig ->
                    NewsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(newsFeedConfig)
                }?.update()
            }
    }
}
