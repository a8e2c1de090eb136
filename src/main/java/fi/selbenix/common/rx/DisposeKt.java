package fi.selbenix.common.rx;

import fi.selbenix.rxjava.disposables.Disposable;
import fi.selbenix.rxjava.internal.disposables.DisposableContainer;

import kotlin.ExceptionsKt;

public final class DisposeKt {
    /**
     * Hands ownership of the disposable to the container, which disposes it together with the
     * rest.
     */
    public static final void disposeIn(Disposable disposable, DisposableContainer disposableContainer) {
        ExceptionsKt.checkNotNullParameter(disposable, "<this>");
        ExceptionsKt.checkNotNullParameter(disposableContainer, "cd");
        disposableContainer.add(disposable);
    }

    /**
     * Does nothing beyond the null check, so the subscription is deliberately never disposed.
     */
    public static final void ignoreDisposable(Disposable disposable) {
        ExceptionsKt.checkNotNullParameter(disposable, "<this>");
    }
}
