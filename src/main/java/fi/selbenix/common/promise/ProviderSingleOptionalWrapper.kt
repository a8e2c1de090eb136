/*
 * Holds a one-time value in a SingleSubject, wrapped in Optional so that null can still complete
 * it. Callbacks from get(block) run once set() supplies the value.
 */
package fi.selbenix.common.promise

import fi.selbenix.common.Optional
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject

class ProviderSingleOptionalWrapper<T>() {
    private var singleSubject = SingleSubject.create<Optional<T>>()
    val single: Single<Optional<T>> = singleSubject

    fun get(block: (T?) -> Unit) {
        singleSubject.subscribe { block(it.value) }.ignoreDisposable()
    }

    /**
     * blockingGet only runs after hasValue, so this never waits; null means either unset or set to
     * null.
     */
    fun get() = if (singleSubject.hasValue()) singleSubject.blockingGet().value else null

    fun isSet() = singleSubject.hasValue()

    fun set(value: T) = singleSubject.onSuccess(Optional(value))
}
