/*
 * Keeps the injected ConfigSelector in a behavior subject that starts with no value.
 * specObservable flattens every injected selector into a single stream of their selections.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.BehaviorSubject

object ConfigSelectorHolder {
    private val behaviorSubject = BehaviorSubject.create<ConfigSelector>()
    val currentValueObservable: CurrentValueObservable<ConfigSelector> = CurrentValueObservable(behaviorSubject)
    val specObservable: Observable<ConfigSelector.Selection> = currentValueObservable.flatMap { selector ->
        selector
    }

    fun inject(configSelector: ConfigSelector) {
        behaviorSubject.onNext(configSelector)
    }
}
