/*
 * Moves the downloaded asset pack folder from its old location to the current one, doing the work
 * on the filesystem executor and delivering the result on the UI scheduler. It emits Unit in every
 * outcome: when nothing exists at the old location, after a rename, and after a copy-and-delete.
 */
package fi.selbenix.maggio.library.assetpacks;

import android.content.Context;

import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.rx.UiScheduler;
import fi.selbenix.rxjava.Single;
import fi.selbenix.rxjava.schedulers.Schedulers;

import java.io.File;

import kotlin.Unit;

/**
 * Migrate the asset pack data from the old location to the new location.
 */
public final class AssetPackMigratorKt {

    public static Single<Unit> migrateAssetPackDataIfNeeded(Context context) {
        return Single
                .fromCallable(() -> {
                    File oldAssetPackRoot = AssetPackDownloader.Companion.oldAssetPackRootFolder(context);
                    if (!oldAssetPackRoot.exists()) {
                        return Unit.INSTANCE;
                    }
                    File newAssetPackRoot = AssetPackDownloader.Companion.assetPackRootFolder(context);
                    // The rename is tried first because it is a single cheap move; only when it
                    // returns false does the slower copy-then-delete path run.
                    boolean moved = oldAssetPackRoot.renameTo(newAssetPackRoot);
                    if (!moved) {
                        Helpers.copyDirectory(oldAssetPackRoot, newAssetPackRoot);
                        Helpers.deleteDirectory(oldAssetPackRoot);
                    }
                    return Unit.INSTANCE;
                })
                .subscribeOn(Schedulers.from(ExecutorPool.INSTANCE.getFsExecutor()))
                .observeOn(UiScheduler.INSTANCE.getScheduler());
    }
}
