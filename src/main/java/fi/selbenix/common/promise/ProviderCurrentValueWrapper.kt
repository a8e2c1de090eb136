/*
 * Keeps the latest provider value in a BehaviorSubject. update() pushes new values, and callers
 * read the current one directly or wait for the first through a callback, the Single, or a suspend
 * call.
 */
package fi.selbenix.common.promise

import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.BehaviorSubject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class ProviderCurrentValueWrapper<T : Any> {
    private val subject = BehaviorSubject.create<T>()
    val observable = CurrentValueObservable(subject)
    val single: Single<T> = observable.take(1).singleOrError()

    val value get() = subject.getValue()

    fun last(block: (T) -> Unit) {
        // If observable already has a value, block runs at once; otherwise it runs on the first
        // value single delivers.
        observable.value?.let { block(it) } ?: single.subscribeBy { block(it) }
    }

    fun update(value: T) = subject.onNext(value)

    /**
     * Suspends until last() supplies a value, so it resumes immediately if one is already set.
     */
    suspend fun value(): T = suspendCoroutine { continuation ->
        last { continuation.resume(it) }
    }

    fun isSet() = subject.hasValue()
}
