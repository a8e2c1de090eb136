/*
 * Maps a StorageOption to the app's on-disk locations. storageDir picks the root, which is the app
 * files directory for INTERNAL or a package-named folder under the SD card files directory for
 * EXTERNAL, and each public method appends one fixed name to it. When no root can be resolved,
 * every path method returns null instead of a File, so callers must handle null.
 * isUsingSdCardStorageButIsNotAvailable reports the EXTERNAL case that produces that null. The
 * methods only build File objects; none of them creates or checks a directory.
 */
package fi.selbenix.editions.internal.util;

import android.content.Context;

import fi.selbenix.common.StorageOption;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public final class DataStorage {
    /**
     * Singleton instance that the static methods use to reach the private storageDir helper.
     */
    public static final DataStorage INSTANCE = new DataStorage();

    private DataStorage() {

    }

    public static final File editionsCoverCacheDir(Context context, StorageOption storageOption) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(storageOption, "storageOption");
        // For INTERNAL this gives <filesDir>/EditionsCoverCache; for EXTERNAL it gives
        // <sdCardFilesDir>/<packageName>/EditionsCoverCache.
        File storageDir = INSTANCE.storageDir(context, storageOption);
        if (storageDir == null) {
            return null;
        }
        return new File(storageDir, "EditionsCoverCache");
    }

    public static final boolean isUsingSdCardStorageButIsNotAvailable(StorageOption storageLocation, Context context) {
        Intrinsics.checkNotNullParameter(storageLocation, "storageLocation");
        Intrinsics.checkNotNullParameter(context, "context");
        boolean usesSdCard = storageLocation == StorageOption.EXTERNAL;
        // Uses the same SD card lookup as storageDir, so a true result means every path method
        // would return null for this option.
        boolean sdCardMissing = StorageOption.sdCardFilesDir(context) == null;
        return usesSdCard && sdCardMissing;
    }

    public static final File issueDownloadDir(Context context, StorageOption storageOption, String issueId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(storageOption, "storageOption");
        Intrinsics.checkNotNullParameter(issueId, "issueId");
        // Nested under issuesCacheDir, so issueId "123" becomes <root>/issues/123, with issueId
        // used as given for the folder name.
        File issuesCacheDir = issuesCacheDir(context, storageOption);
        if (issuesCacheDir == null) {
            return null;
        }
        return new File(issuesCacheDir, issueId);
    }

    public static final File issuesCacheDir(Context context, StorageOption storageOption) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(storageOption, "storageOption");
        File storageDir = INSTANCE.storageDir(context, storageOption);
        if (storageDir == null) {
            return null;
        }
        return new File(storageDir, "issues");
    }

    public static final File issuesJsonFile(Context context, StorageOption storageOption) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(storageOption, "storageLocation");
        File storageDir = INSTANCE.storageDir(context, storageOption);
        if (storageDir == null) {
            return null;
        }
        return new File(storageDir, "issues.json");
    }

    /**
     * Per-id variant: id "abc" yields <root>/abc_issues.json, beside the shared issues.json built
     * by the other overload.
     */
    public static final File issuesJsonFile(Context context, String id, StorageOption storageLocation) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(storageLocation, "storageLocation");
        File storageDir = INSTANCE.storageDir(context, storageLocation);
        if (storageDir == null) {
            return null;
        }
        return new File(storageDir, id.concat("_issues.json"));
    }

    public static final File catalogDatabaseDir(Context context, StorageOption storageOption) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(storageOption, "storageLocation");
        File storageDir = INSTANCE.storageDir(context, storageOption);
        if (storageDir == null) {
            return null;
        }
        return new File(storageDir, "CatalogDB");
    }

    public static final File maggioNewsDir(Context context, StorageOption storageOption) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(storageOption, "storageOption");
        File storageDir = INSTANCE.storageDir(context, storageOption);
        if (storageDir == null) {
            return null;
        }
        return new File(storageDir, "maggionews2");
    }

    public static final File maggioRemoteArticlesDir(Context context, StorageOption storageOption) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(storageOption, "storageOption");
        File storageDir = INSTANCE.storageDir(context, storageOption);
        if (storageDir == null) {
            return null;
        }
        return new File(storageDir, "maggionewsremotearticles");
    }

    private final File storageDir(Context context, StorageOption storageOption) {
        File file;
        // Any StorageOption value other than INTERNAL and EXTERNAL falls to the default branch and
        // yields null.
        switch (storageOption) {
            case INTERNAL:
                // The app's internal files directory serves as the root directly, with no extra
                // subfolder.
                file = context.getFilesDir();
                break;
            case EXTERNAL:
                // External storage lives in a package-named folder on the SD card, if one is present
                file = null;
                File sdCardFilesDir = StorageOption.sdCardFilesDir(context);
                if (sdCardFilesDir != null) {
                    file = new File(sdCardFilesDir, context.getPackageName());
                }
                break;
            default:
                file = null;
                break;
        }
        return file;
    }
}
