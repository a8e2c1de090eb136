/*
 * Wraps a BehaviorSubject as a plain Observable and also exposes whether it holds a value and what
 * the latest value is. Subscribing hands the observer straight to the subject, so the observer
 * receives the latest value and then later ones. Check getHasValue before relying on getValue.
 */
package fi.selbenix.common.rx;

import fi.selbenix.rxjava.Observable;
import fi.selbenix.rxjava.Observer;
import fi.selbenix.rxjava.subjects.BehaviorSubject;

import kotlin.jvm.internal.Intrinsics;

public final class CurrentValueObservable<T> extends Observable<T> {
    private final BehaviorSubject<T> behaviorSubject;

    public CurrentValueObservable(BehaviorSubject<T> behaviorSubject) {
        Intrinsics.checkNotNullParameter(behaviorSubject, "behaviorSubject");
        this.behaviorSubject = behaviorSubject;
    }

    public final boolean getHasValue() {
        return this.behaviorSubject.hasValue();
    }

    public final T getValue() {
        return this.behaviorSubject.getValue();
    }

    @Override // fi.selbenix.rxjava.Observable
    public void subscribeActual(Observer<? super T> observer) {
        this.behaviorSubject.subscribe(observer);
    }
}
