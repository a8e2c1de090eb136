package fi.selbenix.maggio.library.assetpacks;

import fi.selbenix.maggio.library.n3k.AssetAccess;
import fi.selbenix.rxjava.Observable;
import fi.selbenix.rxjava.subjects.BehaviorSubject;

/**
 * Holds the current asset pack and an {@link AssetAccess} instance using caching for it.
 *
 * @see AssetPack
 */
public final class AssetPackHolder {
    /**
     * The single shared holder; its state lives in static fields, so every reference reads the
     * same pack.
     */
    public static final AssetPackHolder INSTANCE = new AssetPackHolder();

    private static AssetPack assetPack;
    private static AssetAccess cachingAssetAccess;
    /**
     * A BehaviorSubject replays the latest injected pack to new subscribers; before any injection
     * they receive nothing.
     */
    private static final BehaviorSubject<AssetPack> assetPackSubject = BehaviorSubject.create();

    /**
     * Injects a {@code AssetPack}.
     *
     * After injection an observer on {@link #getAssetPackObservable()} will get the asset pack as
     * next value.
     */
    public static void injectAssetPack(AssetPack assetPack) {
        AssetPackHolder.assetPack = assetPack;
        // The caching access is rebuilt before notifying, so observers reacting to the new pack
        // already see matching access.
        cachingAssetAccess = AssetAccess.Companion.newCachingWithAssetPack(assetPack);
        assetPackSubject.onNext(assetPack);
    }

    private AssetPackHolder() {
        // This is a singleton and can't be instantiated externally.
    }

    /**
     * Returns null until a pack has been injected.
     */
    public static AssetPack getAssetPack() {
        return assetPack;
    }

    /**
     * Observable members; subscribe to get callback when new {@link AssetPack} are injected.
     */
    public static Observable<AssetPack> getAssetPackObservable() {
        return assetPackSubject;
    }

    /**
     * Returns null until a pack has been injected.
     */
    public static AssetAccess getCachingAssetAccess() {
        return cachingAssetAccess;
    }
}
