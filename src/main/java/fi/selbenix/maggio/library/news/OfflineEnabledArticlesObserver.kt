/*
 * Collects offline-enabled articles from incoming feed lists and republishes them. The init block
 * subscribes to feedsObservable with a 500 ms debounce, so only the last list of a burst reaches
 * onNewFeeds. onNewFeeds gathers every article with offlineEnabled set, across all feeds in order,
 * and emits them through articlesPublisher, which getArticlesObservable exposes.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/**
 * Observes newly loaded feeds and emits offline-enabled articles.
 */
public class OfflineEnabledArticlesObserver(feedsObservable: Observable<List<NewsFeed>>) {
  /**
   * A PublishSubject, so subscribers get only lists emitted after they subscribe.
   */
  private val articlesPublisher = PublishSubject.create<List<NewsArticle>>()
  private val disposeBag = CompositeDisposable()

  init {
    val debounceTimeMillis: Long = 500
    feedsObservable
        .debounce(debounceTimeMillis, TimeUnit.MILLISECONDS)
        .subscribeBy { feeds ->
          onNewFeeds(feeds)
        }
        .disposeIn(disposeBag)
  }

  private fun onNewFeeds(feeds: List<NewsFeed>) {
    val offlineEnabledArticles = mutableListOf<NewsArticle>()

    feeds.forEach { feed ->
      offlineEnabledArticles.addAll(
          feed.articles
              ?.filter { article -> article.offlineEnabled }
              ?: listOf())
    }

    articlesPublisher.onNext(offlineEnabledArticles)
  }

  public fun getArticlesObservable(): Observable<List<NewsArticle>> {
    return articlesPublisher
  }
}
