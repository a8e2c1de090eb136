/*
 * Turns a stream of app config values and a stream of asset access handles into a stream of layout
 * selections. Whenever either input emits, the latest pair is loaded as an asset on the io
 * scheduler. The asset is then processed and searched for a specification on the computation
 * scheduler. The result is delivered on the UI executor into a behavior subject, so subscribers
 * get the most recent selection first, and layoutSpec reads it synchronously. makeLive builds both
 * inputs from the user profile and the asset pack holder.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.rx.KeepAliveDisposable
import fi.selbenix.maggio.library.AppConfigListenerObservable
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Observer
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.BehaviorSubject

class ConfigSelector(
    appConfigObservable: Observable<N3KConfig>,
    assetAccessObservable: Observable<AssetAccess>,
) : Observable<ConfigSelector.Selection>() {
    private val specSubject: BehaviorSubject<Selection> = BehaviorSubject.create()

    init {
        // combineLatest emits nothing until both sources have emitted at least once; after that, a
        // change in either source is paired with the other's latest value.
        Observable.combineLatest(appConfigObservable, assetAccessObservable) { first, second -> first to second }
            .observeOn(Schedulers.io())
            .map { (config, assetAccess) -> ConfigSelectorKt.loadConfigAsset(config, assetAccess) }
            .observeOn(Schedulers.computation())
            .map { asset -> ConfigSelectorKt.processAsset(asset) }
            .map { specification -> ConfigSelectorKt.findSpecification(specification) }
            .observeOn(Schedulers.from(ExecutorPool.getUiExecutor()))
            .subscribe(specSubject)
    }

    val layoutSpec: LayoutSpecification?
        get() {
            // Reads without subscribing; before the first selection arrives the subject holds no
            // value, so this returns null, the same result as NoSpecFound.
            val currentSelection = specSubject.value

            return when (currentSelection) {
                null, is Selection.NoSpecFound -> {
                    null
                }
                is Selection.Spec -> {
                    currentSelection.specification
                }
            }
        }

    override fun subscribeActual(observer: Observer<in Selection>?) {
        // A null observer is ignored instead of being subscribed.
        if (observer == null) {
            return
        }
        val wrappingObserver = KeepAliveDisposable.WrappingObserver(observer, this)
        specSubject.subscribe(wrappingObserver)
    }

    sealed class Selection {
        data class Spec(
            override val specification: LayoutSpecification,
        ) : Selection()

        object NoSpecFound : Selection() {
            override val specification: LayoutSpecification?
                get() = null
        }

        abstract val specification: LayoutSpecification?
    }

    data class N3KConfig(val layoutSpec: LayoutSpecification?, val assetName: String?)

    companion object {
        fun makeLive(userProfile: UserProfile): ConfigSelector {
            // distinctUntilChanged compares N3KConfig by value as a data class, so app config
            // updates that leave both fields equal do not rerun the loading pipeline.
            val appConfigListenerObservable =
                AppConfigListenerObservable(userProfile).map { N3KConfig(it.news3000Config, it.news3000Asset) }.distinctUntilChanged()

            // Asset packs are considered unchanged while their assets directory stays the same
            val assetsObservable =
                AssetPackHolder.getAssetPackObservable().distinctUntilChanged { assetPack -> assetPack.assetsDir }
                    .map { AssetAccess.newWithAssetPack(it) }

            return ConfigSelector(appConfigListenerObservable, assetsObservable)
        }
    }
}
