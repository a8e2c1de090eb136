package fi.selbenix.common.reducerstore

import android.os.Looper

import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

/**
 * A store hosts and manages a value, and provides a
 * way for mutating the value and observing changes.
 *
 * Equality operations on the store returns true only for same instance.
 */
public class ReducerStore<Value, Action>(
        private val initialValue: Value,
        private val reducer: Reducer<Value, Action>,
        private val requiredLooper: Looper? = null,
        private var value: Value = initialValue,
        private val valuePublisher: PublishSubject<StoreValueChange<Value>> = PublishSubject.create()
) {
    /**
     * Read-only view; the only write path is send, via updateValue.
     */
    public val currentValue: Value
        get() = value

    /**
     * Set the store's value.
     *
     * Value changes will be dispatched through the `valueObservable`.
     *
     * @param newValue the value that will replace the current value.
     */
    private fun updateValue(newValue: Value): Unit {
        // The value is assigned before subscribers get the change, so reading currentValue or
        // sending an action inside onNext starts from the new value.
        val valueChange = StoreValueChange(old = value, new = newValue)
        value = newValue
        valuePublisher.onNext(valueChange)
    }

    /**
     * Send the given `action` to the store.
     *
     * This will run the actions through the store's reducer, which will replace the current value
     * with the one returned by the reducer.
     *
     * All effects produced by the reducer will be run immediately.
     *
     * @param action the action to send to the store's reducer.
     */
    public fun send(action: Action) {
        // When a looper is required, calling send from any other thread throws AssertionError
        // before the reducer runs, leaving value unchanged.
        requiredLooper?.let {
            if (Looper.myLooper() != requiredLooper) {
                throw AssertionError("Wrong looper: Expected $requiredLooper, got ${Looper.myLooper()}))")
            }
        }

        // The reducer must be a pure step from (value, action) to a new value and a list of
        // effects; side work belongs in the effects.
        val (newValue, effects) = reducer.run(value, action)

        updateValue(newValue)

        // Effects run after the new value is stored and published; each callback re-enters send
        // synchronously, so nested actions finish before the next effect in this list starts.
        effects.forEach { effect ->
            // This recursion will only run if the effects call the callback!
            // E.g Effect.send() -> yields back to main thread -> callback gets send
            effect.run(::send)
        }
    }

    /**
     * A publisher that will publish changes that occur to the store's value.
     *
     * Every new value given to the store this value will be published. This means that if the same value
     * is given to the store twice, then this publisher will publish that same value twice.
     */
    public val valueObservable: Observable<StoreValueChange<Value>>
        get() = valuePublisher
}
