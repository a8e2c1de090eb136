package fi.selbenix.common.rx

import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.internal.disposables.DisposableContainer

// Kotlin forms of the functions in DisposeKt.

fun Disposable.disposeIn(cd: DisposableContainer) = DisposeKt.disposeIn(this, cd)

fun Disposable.ignoreDisposable() = DisposeKt.ignoreDisposable(this)
