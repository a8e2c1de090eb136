/*
 * Turns UserProfile's app-config callbacks into an Observable. A BehaviorSubject caches the latest
 * non-null AppConfig, so each subscriber first gets the current config, if there is one, and then
 * every later update. The constructor registers this object as a listener and seeds the subject.
 * onAppConfigUpdated pushes each new config, and subscribers attach to the subject through a
 * KeepAliveDisposable wrapper that also receives this observable.
 */
package fi.selbenix.maggio.library;

import fi.selbenix.common.rx.KeepAliveDisposable;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.rxjava.Observable;
import fi.selbenix.rxjava.Observer;
import fi.selbenix.rxjava.subjects.BehaviorSubject;

import kotlin.jvm.internal.Intrinsics;

public final class AppConfigListenerObservable extends Observable<AppConfig> implements UserProfile.AppConfigListener {
    private final BehaviorSubject<AppConfig> subject;
    private final UserProfile userProfile;

    public AppConfigListenerObservable(UserProfile userProfile) {
        Intrinsics.checkNotNullParameter(userProfile, "userProfile");
        this.userProfile = userProfile;
        BehaviorSubject<AppConfig> create = BehaviorSubject.create();
        Intrinsics.checkNotNullExpressionValue(create, "create()");
        this.subject = create;
        // The listener is registered before the current config is read, so an update arriving in
        // between is still delivered.
        userProfile.addAppConfigListener(this);
        AppConfig appConfig = userProfile.getAppConfig();
        // A null config is not emitted, so the subject stays empty and new subscribers wait for
        // the first real config.
        if (appConfig != null) {
            this.subject.onNext(appConfig);
        }
    }

    @Override // fi.selbenix.maggio.library.UserProfile.AppConfigListener
    public void onAppConfigUpdated() {
        AppConfig appConfig = this.userProfile.getAppConfig();
        if (appConfig != null) {
            this.subject.onNext(appConfig);
        }
    }

    @Override
    public void subscribeActual(Observer<? super AppConfig> observer) {
        // A null observer is ignored and no subscription is made.
        if (observer == null) {
            return;
        }
        this.subject.subscribe(new KeepAliveDisposable.WrappingObserver(observer, this));
    }

    /**
     * Returns the last emitted config, or null when none has been seen yet.
     */
    public final AppConfig getAppConfig() {
        return this.subject.getValue();
    }
}
