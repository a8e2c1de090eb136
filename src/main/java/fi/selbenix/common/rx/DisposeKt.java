/*
 * Two helpers for RxJava disposables. disposeIn adds a disposable to a container so that it is
 * disposed along with the container's other entries. ignoreDisposable does nothing with its
 * argument beyond the null check.
 */
package fi.selbenix.common.rx;

import fi.selbenix.rxjava.disposables.Disposable;
import fi.selbenix.rxjava.internal.disposables.DisposableContainer;

import kotlin.jvm.internal.Intrinsics;

public final class DisposeKt {
    public static final void disposeIn(Disposable disposable, DisposableContainer disposableContainer) {
        Intrinsics.checkNotNullParameter(disposable, "<this>");
        Intrinsics.checkNotNullParameter(disposableContainer, "cd");
        disposableContainer.add(disposable);
    }

    public static final void ignoreDisposable(Disposable disposable) {
        Intrinsics.checkNotNullParameter(disposable, "<this>");
    }
}
