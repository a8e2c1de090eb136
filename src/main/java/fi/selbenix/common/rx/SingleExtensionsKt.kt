/*
 * Bridges Single and coroutines both ways: coroutineSingle runs a suspend block per subscription,
 * and valueOrThrow and valueResult suspend until a Single settles. The always, error and success
 * helpers each add a subscriber and return the same Single.
 */
package fi.selbenix.common.rx

import android.annotation.SuppressLint
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleEmitter
import fi.selbenix.rxjava.subjects.SingleSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Subscribes at once and discards the Disposable, so the subscription cannot be cancelled;
 * chaining two of these helpers subscribes twice.
 */
@SuppressLint("CheckResult")
public fun <T> Single<T>.always(body: (T?, Throwable?) -> Unit): Single<T> = apply {
    subscribe { t: T?, throwable ->
        body(t, throwable)
    }
}

/**
 * Each subscription captures its own job so that disposing it cancels that subscription's
 * running coroutine.
 */
public fun <T> coroutineSingle(scope: CoroutineScope, block: suspend CoroutineScope.() -> T): Single<T> {
    return Single.create<T> { emitter ->
        val job: Job = scope.launch {
            // Catching Throwable also catches the CancellationException raised when disposal
            // cancels the job, and the disposed check then drops it.
            try {
                val result = block()
                emitter.onSuccessIfNotDisposed(result)
            } catch (e: Throwable) {
                emitter.onErrorIfNotDisposed(e)
            }
        }
        emitter.setCancellable { job.cancel() }
    }
}

@SuppressLint("CheckResult")
public fun <T> Single<T>.error(body: (Throwable) -> Unit): Single<T> = apply {
    // The second argument is null on success, so body runs only for errors.
    subscribe { _, t ->
        t?.let { body(t) }
    }
}

public fun <T> SingleSubject<T>.isCompleted(): Boolean {
    // True once either terminal event has been recorded.
    return hasValue() || hasThrowable()
}

public fun <T> SingleEmitter<T>.onErrorIfNotDisposed(error: Throwable) {
    if (!isDisposed) onError(error)
}

public fun <T> SingleEmitter<T>.onSuccessIfNotDisposed(t: T) {
    if (!isDisposed) onSuccess(t)
}

@SuppressLint("CheckResult")
public fun <T> Single<T>.success(body: (T) -> Unit): Single<T> = apply {
    subscribe { t, _ ->
        t?.let { body(it) }
    }
}

public suspend fun <T : Any> Single<T>.valueOrThrow(): T {
    return suspendCancellableCoroutine { cont ->
        val disposable = subscribe(cont::resume, cont::resumeWithException)
        // Cancelling the waiting coroutine disposes the subscription, so a late emission is not
        // delivered to it.
        cont.invokeOnCancellation { disposable.dispose() }
    }
}

// Errors are delivered as a failed Result instead of being thrown.
public suspend fun <T : Any> Single<T>.valueResult(): Result<T> =
    suspendCancellableCoroutine { cont ->
        val disposable = subscribe(
            { cont.resume(Result.success(it)) },
            { cont.resume(Result.failure(it)) },
        )

        cont.invokeOnCancellation { disposable.dispose() }
    }
