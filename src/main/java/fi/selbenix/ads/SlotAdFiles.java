/*
 * Keeps the selector script, its etag and the selector's state as three files in one directory.
 * Every read and write runs on the disk executor. Loads hand their results back through the main
 * executor, so callbacks run there, and a file that is missing or unreadable reads as null. Saves
 * create the directory first.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Helpers;

import java.io.File;
import java.util.concurrent.Executor;

/**
 * The slot ad selector script, its etag and the selector state, kept in one directory. Files are
 * read and written on the disk executor, and the results handed back on the main executor.
 */
class SlotAdFiles {
    interface AdSelectorCallback {
        void onAdSelectorLoaded(@Nullable String contents, @Nullable String etag);
    }

    interface StateCallback {
        void onStateLoaded(@Nullable String state);
    }

    private final File mDirectory;
    private final File mSelectorFile;
    private final File mEtagFile;
    private final File mStateFile;
    private final Executor mDiskExecutor;
    private final Executor mMainExecutor;

    SlotAdFiles(@NonNull File directory, @NonNull Executor diskExecutor, @NonNull Executor mainExecutor) {
        mDirectory = directory;
        mSelectorFile = new File(directory, "adselector.js");
        mEtagFile = new File(directory, "adselector.etag");
        mStateFile = new File(directory, "adselector-state.json");
        mDiskExecutor = diskExecutor;
        mMainExecutor = mainExecutor;
    }

    /** A null etag removes the stored one, so the next download is unconditional. */
    void saveAdSelector(@Nullable String contents, @Nullable String etag) {
        mDiskExecutor.execute(() -> {
            mDirectory.mkdirs();
            Helpers.saveStringToDisk(mSelectorFile, contents);
            if (etag != null) {
                Helpers.saveStringToDisk(mEtagFile, etag);
            } else {
                // With the etag file removed, the next load reports a null etag even though the
                // script file stays.
                mEtagFile.delete();
            }
        });
    }

    void loadAdSelector(@NonNull AdSelectorCallback callback) {
        mDiskExecutor.execute(() -> {
            // A file that exists but cannot be read also gives null, since loadStringFromDisk logs
            // the failure and returns null.
            final String contents = mSelectorFile.exists() ? Helpers.loadStringFromDisk(mSelectorFile) : null;
            final String etag = mEtagFile.exists() ? Helpers.loadStringFromDisk(mEtagFile) : null;
            // The callback is posted to the main executor and does not run on the disk one.
            mMainExecutor.execute(() -> callback.onAdSelectorLoaded(contents, etag));
        });
    }

    void saveState(@NonNull String state) {
        mDiskExecutor.execute(() -> {
            mDirectory.mkdirs();
            Helpers.saveStringToDisk(mStateFile, state);
        });
    }

    void loadState(@NonNull StateCallback callback) {
        mDiskExecutor.execute(() -> {
            // As with the selector, a missing state file gives null and the result is handed over
            // on the main executor.
            final String state = mStateFile.exists() ? Helpers.loadStringFromDisk(mStateFile) : null;
            mMainExecutor.execute(() -> callback.onStateLoaded(state));
        });
    }
}
