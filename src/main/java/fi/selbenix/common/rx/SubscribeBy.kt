/*
 * Each extension forwards to the matching RxJava subscribe overload; a callback the caller leaves
 * out does nothing, except onError.
 */
package fi.selbenix.common.rx

import fi.selbenix.rxjava.Completable
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.exceptions.OnErrorNotImplementedException
import fi.selbenix.rxjava.plugins.RxJavaPlugins

// Subscribing with named lambdas. Without an onError, an error goes to RxJavaPlugins.onError as
// OnErrorNotImplementedException, as a plain subscribe() does.

private val onErrorStub: (Throwable) -> Unit = { RxJavaPlugins.onError(OnErrorNotImplementedException(it)) }

/**
 * Reorders the named callbacks into subscribe's onNext, onError, onComplete order, so callers pass
 * only the ones they need.
 */
fun <T : Any> Observable<T>.subscribeBy(
    onError: (Throwable) -> Unit = onErrorStub,
    onComplete: () -> Unit = {},
    onNext: (T) -> Unit = {},
): Disposable = subscribe(onNext, onError, onComplete)

fun <T : Any> Single<T>.subscribeBy(
    onError: (Throwable) -> Unit = onErrorStub,
    onSuccess: (T) -> Unit = {},
): Disposable = subscribe(onSuccess, onError)

/**
 * Completable's subscribe takes onComplete before onError, the reverse of the named parameters.
 */
fun Completable.subscribeBy(
    onError: (Throwable) -> Unit = onErrorStub,
    onComplete: () -> Unit = {},
): Disposable = subscribe(onComplete, onError)
