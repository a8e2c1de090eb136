/*
 * Holds a one-time non-null value in a SingleSubject: set() completes it, get(block) calls back
 * once it is set, and get() reads it without waiting.
 */
package fi.selbenix.common.promise

import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject

class ProviderSingleWrapper<T : Any>() {
    private val singleSubject = SingleSubject.create<T>()
    val single: Single<T> = singleSubject

    fun get(block: (T) -> Unit) {
        singleSubject.subscribe { block(it) }.ignoreDisposable()
    }

    fun set(value: T) = singleSubject.onSuccess(value)

    /**
     * Returns null only while nothing has been set, since values cannot be null.
     */
    fun get() = if (singleSubject.hasValue()) singleSubject.blockingGet() else null

    fun isSet() = singleSubject.hasValue()
}
