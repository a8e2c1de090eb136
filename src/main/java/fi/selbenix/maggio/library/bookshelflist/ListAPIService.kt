/*
 * Fronts one bookshelf list: caller actions become commands sent to a ReducerStore whose
 * reductions run through a ListAPIReducer built from the constructor arguments. Callers read the
 * store's current ListAPIState through state and observe events, which carries reducer errors and
 * real state transitions.
 */
package fi.selbenix.maggio.library.bookshelflist

import android.os.Looper
import fi.selbenix.common.reducerstore.Reducer
import fi.selbenix.common.reducerstore.ReducerStore
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Scheduler
import java.util.UUID

internal class ListAPIService(
    listId: String,
    limit: Int,
    networking: ListAPINetworking,
    bookshelfListParser: ListAPIParser,
    cache: ListAPICache,
    uuidSource: () -> UUID = { UUID.randomUUID() },
    looper: Looper? = Looper.getMainLooper(),
    scheduler: Scheduler = UiScheduler.scheduler
) {

    private val store: ReducerStore<ListAPIState, ListAPICommand>
    private val reducer: ListAPIReducer

    val events: Observable<Event>
    val state: ListAPIState
        get() = store.currentValue

    init {
        // The reducer is built first because the store's Reducer wraps its reduce method and
        // events needs its errors stream.
        reducer = ListAPIReducer(
            listId,
            limit,
            networking,
            scheduler,
            uuidSource,
            cache,
            bookshelfListParser
        )
        store = ReducerStore<ListAPIState, ListAPICommand>(
            initialValue = ListAPIState(),
            reducer = Reducer<ListAPIState, ListAPICommand>(reducer::reduce),
            requiredLooper = looper
        )
        // Reducer errors and actual state changes, merged into one event stream
        events = Observable.merge(
            reducer.errors.map { Event.ServiceFailure(error = it) },
            store.valueObservable
                .filter { it.old != it.new }
                .map { Event.StateUpdate(old = it.old, new = it.new) }
        )
        // Sent last in init, once events is assigned, so ReadCache is the first command the store
        // gets, before any call to update, add or delete.
        store.send(ListAPICommand.ReadCache)
    }

    fun update() {
        store.send(ListAPICommand.StartUpdate)
    }

    fun add(itemId: String) {
        store.send(ListAPICommand.Add(itemId))
    }

    fun delete(itemId: String) {
        store.send(ListAPICommand.Delete(itemId))
    }
}
