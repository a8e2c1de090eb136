/*
 * Internal events that report either a state change, carrying the old and new ListAPIState, or a
 * service Failure.
 */
package fi.selbenix.maggio.library.bookshelflist

internal sealed class Event {
    data class StateUpdate(
        val old: ListAPIState,
        val new: ListAPIState
    ) : Event()

    data class ServiceFailure(
        val error: Failure
    ) : Event()
}
