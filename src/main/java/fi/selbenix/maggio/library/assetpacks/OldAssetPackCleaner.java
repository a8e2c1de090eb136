/*
 * Removes the entries that sit beside a given asset pack's directory, keeping only that pack's own
 * directory, in a background task on the filesystem executor. The call returns at once. A null
 * pack or a missing assets directory does nothing, and any exception inside the task is only
 * logged.
 */
package fi.selbenix.maggio.library.assetpacks;

import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;

import java.io.File;
import java.util.concurrent.Executor;

// Deletes the asset packs lying next to the given one, keeping only the given pack.

public final class OldAssetPackCleaner {
    private final Executor fsExecutor;

    public OldAssetPackCleaner() {
        fsExecutor = ExecutorPool.INSTANCE.getFsExecutor();
    }

    public final void cleanOtherAssetPacks(AssetPack previousAssetPack) {
        if (previousAssetPack == null) {
            return;
        }

        final String oldAssetsDir = previousAssetPack.getAssetsDir();
        if (oldAssetsDir == null) {
            return;
        }
        fsExecutor.execute(() -> {
            try {
                File oldAssetPackDirectory = new File(oldAssetsDir);
                String oldAssetPackDirectoryName = oldAssetPackDirectory.getName();
                File assetPacksDirectory = oldAssetPackDirectory.getParentFile();

                if (assetPacksDirectory == null) {
                    return;
                }

                // listFiles returns null when the parent is not a readable directory, and then
                // there is nothing to clean.
                File[] subDirectories = assetPacksDirectory.listFiles();
                if (subDirectories == null) {
                    return;
                }
                for (File file: subDirectories) {
                    String d = file.getName();
                    if (file.isDirectory()) {
                        if (!d.equals(oldAssetPackDirectoryName)) {
                            Helpers.deleteDirectory(file);
                        }
                    } else {
                        // A plain file is kept only when its name plus "-assets" matches the kept
                        // directory's name, e.g. a file pack7 survives beside the directory
                        // pack7-assets; every other file is removed.
                        if (!(d + "-assets").equals(oldAssetPackDirectoryName)) {
                            //noinspection ResultOfMethodCallIgnored
                            file.delete();
                        }
                    }
                }
            } catch (final Exception e) {
                Log.error("Unable to clean old asset packs: " + e);
            }
        });
    }
}
