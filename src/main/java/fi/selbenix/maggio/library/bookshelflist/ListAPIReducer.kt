/*
 * Turns list commands into a new list state plus deferred effects that do network and cache work.
 * Each reduce call copies the incoming items and pending operations and applies one command. The
 * effect callbacks feed follow-up commands back through reduce. Add and Delete record an
 * identified pending operation and send a request. On success they chain a save or remove, the
 * operation's removal and a StartUpdate refetch. Fetched or cached data arrives as
 * UpdateWithItems, and failures go to the errors stream instead of the state.
 */
package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.Log
import fi.selbenix.common.reducerstore.Effect
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.URLDownloadRequest
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.subjects.PublishSubject
import java.util.UUID

/**
 * maxOperations caps how many operations may be pending at once, and uuidSource supplies the id
 * that later RemoveOperation commands match on.
 */
internal class ListAPIReducer(
    private val listId: String,
    private val maxOperations: Int,
    private val networking: ListAPINetworking,
    private val scheduler: Scheduler = UiScheduler.scheduler,
    private val uuidSource: () -> UUID,
    private val cache: ListAPICache,
    private val bookshelfListParser: ListAPIParser) {

    /**
     * Failures are reported here, outside the returned state, both from reduce itself and from
     * effect callbacks that run later.
     */
    private val errorPublisher = PublishSubject.create<Failure>()
    val errors: Observable<Failure> = errorPublisher

    fun reduce(oldState: ListAPIState, action: ListAPICommand): Pair<ListAPIState, List<Effect<ListAPICommand>>> {
        // Mutable copies let each branch edit the new state while oldState stays unchanged.
        val state = ListAPIState(
                oldState.items.toMutableSet(),
                oldState.operations.toMutableList()
        )

        val effects = mutableListOf<Effect<ListAPICommand>>()

        when (action) {
            is ListAPICommand.Add -> {
                val operation = Operation.Add(listId, action.itemId, emptyMap())
                // With maxOperations 3 and three pending operations, a fourth Add is refused with
                // TooManyOperations and the state is returned unchanged.
                if (state.operations.size >= maxOperations) {
                    errorPublisher.onNext(Failure.TooManyOperations(operation))
                } else {
                    // The operation is recorded as pending before the request is built, so the
                    // catch block below has to take it out again if building the request throws.
                    val operationId = uuidSource()
                    val identifiableOperation = IdentifiableOperation(operation, operationId)
                    state.operations.add(identifiableOperation)
                    try {
                        val request: URLDownloadRequest = networking.makeAddRequest(operation)
                        // The effect runs later. On success it saves the item, drops the pending
                        // operation and triggers a full refetch. On error it only drops the
                        // operation and reports the failure, wrapping any non-Failure throwable in
                        // Unknown.
                        effects.add(Effect { sendCommand ->
                            networking.add(add = operation, request = request).observeOn(scheduler).subscribeBy(
                                onError = {
                                    sendCommand(ListAPICommand.RemoveOperation(operationId))
                                    if (it is Failure) {
                                        errorPublisher.onNext(it)
                                    } else {
                                        errorPublisher.onNext(Failure.Unknown(operation, it))
                                    }
                                },
                                onSuccess = {
                                    sendCommand(ListAPICommand.SaveAdded(action.itemId))
                                    sendCommand(ListAPICommand.RemoveOperation(operationId))
                                    sendCommand(ListAPICommand.StartUpdate)
                                }
                            )
                        })
                    } catch (e: Exception) {
                        // A missing authentication wipes the cache and reports
                        // AuthenticationRequired, while any other exception is only logged.
                        if (e is AuthenticationNotFoundException) {
                            cache.delete()
                            errorPublisher.onNext((Failure.AuthenticationRequired(operation)))
                        } else {
                            Log.warn("Error creating operation for add: ${e.message}")
                        }
                        // Rolls back the pending entry added above, so no effect and no operation
                        // remain for this Add.
                        state.operations.remove(identifiableOperation)
                    }
                }
            }
            is ListAPICommand.Delete -> {
                val operation = Operation.Delete(listId, action.itemId)
                if (state.operations.size >= maxOperations) {
                    errorPublisher.onNext(Failure.TooManyOperations(operation))
                } else {
                    val operationId = uuidSource()
                    val identifiableOperation = IdentifiableOperation(operation, operationId)
                    state.operations.add(identifiableOperation)
                    try {
                        val request: URLDownloadRequest = networking.makeDeleteRequest(operation)
                        effects.add(Effect { sendCommand ->
                            networking.delete(delete = operation, request = request).observeOn(scheduler).subscribeBy(
                                onError = {
                                    sendCommand(ListAPICommand.RemoveOperation(operationId))
                                    if (it is Failure) {
                                        errorPublisher.onNext(it)
                                    } else {
                                        errorPublisher.onNext(Failure.Unknown(operation, it))
                                    }
                                },
                                onSuccess = {
                                    sendCommand(ListAPICommand.RemoveDelete(action.itemId))
                                    sendCommand(ListAPICommand.RemoveOperation(operationId))
                                    sendCommand(ListAPICommand.StartUpdate)
                                }
                            )
                        })
                    } catch (e: Exception) {
                        // Any exception here is logged and the pending Delete is rolled back, and
                        // no error is published.
                        Log.warn("Error creating operation for delete: ${e.message}")
                        state.operations.remove(identifiableOperation)
                    }
                }
            }
            is ListAPICommand.StartUpdate -> {
                try {
                    // If building the request throws, no effect is queued and the state keeps its
                    // items.
                    val request: URLDownloadRequest = networking.makeGetAllRequest()
                    effects.add(Effect { sendCommand ->
                        networking.getAll(request = request).observeOn(scheduler).subscribeBy(
                            onError = {
                                if (it is Failure) {
                                    errorPublisher.onNext(it)
                                } else {
                                    errorPublisher.onNext(Failure.Unknown(Operation.GetAll, it))
                                }
                            },
                            onSuccess = { container ->
                                sendCommand(ListAPICommand.Cache(container.rawData))
                                val items = container.listAPIData.mapToItem(listId).toSet()
                                sendCommand(ListAPICommand.UpdateWithItems(items))
                            }
                        )
                    })
                } catch (e: Exception) {
                    Log.warn("Error creating operation for get all: ${e.message}")
                    // Without authentication the cache, all items and all pending operations are
                    // cleared, leaving an empty state.
                    if (e is AuthenticationNotFoundException) {
                        cache.delete()
                        state.items.clear()
                        state.operations.clear()
                    }
                }
            }
            is ListAPICommand.UpdateWithItems -> {
                // The set is replaced rather than merged, so an item stored by SaveAdded stays
                // only if the fetched data also contains it.
                state.items = action.items.toMutableSet()
            }
            is ListAPICommand.Cache -> {
                // The cache write happens during reduce itself, not in an effect.
                cache.cache(action.data)
            }
            is ListAPICommand.ReadCache -> {
                try {
                    // A missing cache (first start) or a read error is only logged, like an
                    // error building the effect.
                    effects.add(Effect { sendCommand ->
                        cache.read().observeOn(scheduler).subscribeBy({ Log.warn("Error reading cache: ${it.message}") }) { body ->
                            val data = bookshelfListParser.parse(body)
                            // Cached data goes through the same mapping as fetched data and ends
                            // in UpdateWithItems.
                            val items = data.mapToItem(listId).toSet()
                            sendCommand(ListAPICommand.UpdateWithItems(items))
                        }
                    })
                } catch (e: Exception) {
                    Log.warn("Error reading cache: ${e.message}")
                }
            }
            is ListAPICommand.RemoveOperation -> {
                // Matches by id, so an unknown id or a repeated RemoveOperation leaves the list
                // unchanged.
                state.operations.removeAll { it.id == action.operationId }
            }
            is ListAPICommand.SaveAdded -> {
                // Items are kept in a set, so saving an item that is already present does not
                // store it twice.
                state.items.add(ListAPIItem(action.itemId))
            }
            is ListAPICommand.RemoveDelete -> {
                state.items.remove(ListAPIItem(action.itemId))
            }
        }

        // The effects are returned without being started, and each one receives a sendCommand
        // callback when it is run.
        return Pair(state, effects)
    }
}
