/*
 * Holds a non-null current value in a BehaviorSubject and exposes it both directly through
 * getValue and as a CurrentValueObservable that gives new subscribers the latest value. The
 * constructor pushes the initial value before returning, so getValue has a value from the start.
 * Each update replaces that value and notifies current subscribers.
 */
package fi.selbenix.common.promise;

import fi.selbenix.common.rx.CurrentValueObservable;
import fi.selbenix.rxjava.subjects.BehaviorSubject;

import kotlin.jvm.internal.Intrinsics;

public final class ProviderCurrentNotNullValueWrapper<T> {
    private final CurrentValueObservable<T> observable;
    private final BehaviorSubject<T> subject;

    public ProviderCurrentNotNullValueWrapper(T value) {
        Intrinsics.checkNotNullParameter(value, "value");
        BehaviorSubject<T> create = BehaviorSubject.create();
        Intrinsics.checkNotNullExpressionValue(create, "this.subject");
        this.subject = create;
        this.observable = new CurrentValueObservable<>(create);
        update(value);
    }

    public final void update(T value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.subject.onNext(value);
    }

    public final CurrentValueObservable<T> getObservable() {
        return this.observable;
    }

    public final T getValue() {
        T value = this.subject.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "this.subject.value");
        return value;
    }
}
