/*
 * Keeps the set of saved article ids in step with a list API service and turns the service's
 * events into UI reactions. Construction subscribes to listService.events. State updates replace
 * the id set published through articles, authentication failures go to the login-required stream,
 * and other failures show a long toast. Save, forget and toggle only send requests; the visible
 * set changes only when the service later reports a state update.
 */
package fi.selbenix.maggio.library.news.savedarticles

import android.content.Context
import android.widget.Toast
import fi.selbenix.common.Log
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.bookshelflist.Event
import fi.selbenix.maggio.library.bookshelflist.Failure
import fi.selbenix.maggio.library.bookshelflist.ListAPIService
import fi.selbenix.maggio.library.bookshelflist.Operation
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.BehaviorSubject
import fi.selbenix.rxjava.subjects.PublishSubject

internal class SavedArticlesService(
    private val listService: ListAPIService,
    private val context: Context
) {

    private val disposeBag = CompositeDisposable()

    /**
     * Holds the latest id set so that late subscribers receive it at once. It has no value until
     * the first state update arrives.
     */
    private val statePublisher = BehaviorSubject.create<Set<String>>()

    val articles: CurrentValueObservable<Set<String>> = CurrentValueObservable(statePublisher)

    private val loginRequiredPublisher = PublishSubject.create<Unit>()

    init {
        listService.events.subscribeBy(
            onError = { Log.error("List api service error", it) },
            onNext = {
                when (it) {
                    is Event.ServiceFailure -> {
                        // Authentication failures show no toast. Subscribers of getLoginRequired
                        // decide how to ask the user to log in.
                        if (it.error is Failure.AuthenticationRequired) {
                            loginRequiredPublisher.onNext(Unit)
                        } else {
                            toastTextFromFailure(it.error)?.let { text ->
                                Toast.makeText(context, text, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                    is Event.StateUpdate -> {
                        // The whole set is replaced by the ids of the new computed items, so
                        // duplicate ids collapse into one entry.
                        statePublisher.onNext(
                            it.new.computedItems.map { item -> item.id }.toSet()
                        )
                    }
                    else -> { }
                }
            }
        ).disposeIn(disposeBag)
    }

    private fun toastTextFromFailure(failure: Failure): String? {
        val localeContext = LocaleContextHolder.localeContext
        // The text is built as prefix plus reason. For example, a failed Add with
        // TooManyOperations gives the save-failed string, a space, then the busy string.
        val errorPrefix = when (failure.operation) {
            is Operation.Add -> localeContext.getString(R.string.ui_news_saved_articles_save_failed)
            is Operation.Delete -> localeContext.getString(R.string.ui_news_saved_articles_removal_failed)
            Operation.GetAll -> {
                // Network failures when retrieving all items are not reported.
                if (failure is Failure.NetworkError) {
                    return null
                }

                localeContext.getString(R.string.ui_news_saved_articles_retrieval_failed)
            }
        }

        // Failure kinds other than the two named here fall back to the internal-error reason.
        val errorReason = when (failure) {
            is Failure.TooManyOperations -> localeContext.getString(R.string.ui_news_saved_articles_reason_busy)
            is Failure.NetworkError -> localeContext.getString(R.string.ui_news_saved_articles_reason_network_error)
            else -> localeContext.getString(R.string.ui_news_saved_articles_reason_internal_error)
        }

        return "$errorPrefix $errorReason"
    }

    fun forgetArticle(publisherId: String) {
        // Blank ids, including empty strings, are ignored and send no request.
        if (publisherId.isBlank()) {
            return
        }
        listService.delete(publisherId)
    }

    fun saveArticle(publisherId: String) {
        if (publisherId.isBlank()) {
            return
        }
        listService.add(publisherId)
    }

    fun toggleArticle(publisherId: String) {
        if (publisherId.isBlank()) {
            return
        }

        // The choice uses the last reported set, which may lag behind requests still in flight.
        // Before any state update the value may be null, and the article is then saved.
        if (articles.value?.contains(publisherId) == true) {
            forgetArticle(publisherId)
        } else {
            saveArticle(publisherId)
        }
    }

    fun getLoginRequired(): Observable<Unit> = loginRequiredPublisher

    fun update() {
        listService.update()
    }
}
