/*
 * Ties an object's lifetime to an Rx subscription: the wrapping observer forwards every event
 * unchanged but hands its wrapped observer a composite that also holds a KeepAliveDisposable,
 * keeping keepAlive strongly referenced while the subscription lives.
 */
package fi.selbenix.common.rx

import fi.selbenix.rxjava.Observer
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.disposables.Disposable

// Holds a strong reference to keepAlive until disposed.
@Suppress("MemberVisibilityCanBePrivate")
data class KeepAliveDisposable(private var keepAlive: Any?) : Disposable {


    data class WrappingObserver<T : Any>(val wrapped: Observer<T>, val keepAlive: Any) : Observer<T> {

        override fun onSubscribe(disposable: Disposable) {
            wrapped.onSubscribe(
                CompositeDisposable().apply {
                    add(disposable)
                    add(KeepAliveDisposable(keepAlive))
                }
            )
        }

        override fun onNext(t: T) {
            wrapped.onNext(t)
        }

        override fun onError(t: Throwable) {
            wrapped.onError(t)
        }

        override fun onComplete() {
            wrapped.onComplete()
        }
    }

    override fun dispose() {
        // Clearing the field releases the reference and marks this disposed; repeated calls change
        // nothing.
        keepAlive = null
    }

    /**
     * A null keepAlive at construction counts as already disposed.
     */
    override fun isDisposed(): Boolean = keepAlive == null

}
