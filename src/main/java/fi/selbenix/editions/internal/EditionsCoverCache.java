/*
 * Stores edition cover images as files named by the lowercase edition UUID in one folder, and
 * decodes them back either as bitmaps or as dimensions only. A null folder makes every operation
 * do nothing or return null. Construction schedules a purge on the file-system executor, which
 * trims the folder toward a 100 MiB budget by deleting the oldest files that the keep policy does
 * not protect. Saves and reads run on the caller's thread and never purge.
 */
package fi.selbenix.editions.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executor;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.ArraysKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function1;

public final class EditionsCoverCache {

    private final File cacheFolder;
    private final Executor fsExecutor;
    private final Function1<? super UUID, Boolean> keepInCachePolicy;
    /**
     * Byte budget for the whole folder, compared against the sum of the file lengths.
     */
    private final int maxSize;

    public EditionsCoverCache(File cacheFolder, Executor fsExecutor, Function1<? super UUID, Boolean> keepInCachePolicy) {
        Intrinsics.checkNotNullParameter(fsExecutor, "fsExecutor");
        Intrinsics.checkNotNullParameter(keepInCachePolicy, "keepInCachePolicy");
        this.cacheFolder = cacheFolder;
        this.fsExecutor = fsExecutor;
        this.keepInCachePolicy = keepInCachePolicy;
        this.maxSize = 104857600;
        // This runs last in the constructor, so every field is set before the executor can call
        // purgeFiles.
        purge();
    }

    // Deletes the oldest covers not kept by the policy until the folder fits in maxSize.
    private static void purgeFiles(File cacheFolder, EditionsCoverCache this$0) {
        Intrinsics.checkNotNullParameter(cacheFolder, "$cacheFolder");
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        try {
            File[] files = cacheFolder.listFiles();
            if (files == null) {
                return;
            }
            // Sorting ascending by last-modified time makes deletion start with the oldest files.
            if (files.length > 1) {
                ArraysKt.sortWith(files, new Comparator<File>() {
                    @Override
                    public int compare(File t, File t2) {
                        return ComparisonsKt.compareValues(t.lastModified(), t2.lastModified());
                    }
                });
            }
            int length = files.length;
            long totalSize = 0;
            for (int i = 0; i < length; i++) {
                totalSize += files[i].length();
            }
            int maxSize = this$0.maxSize;
            if (totalSize > maxSize) {
                // Example: 130 MiB on disk against 100 MiB gives an excess of 30 MiB. Files are
                // deleted oldest first until the deleted lengths add up to 30 MiB. Kept files are
                // skipped, so if too few files can be deleted the folder stays over budget.
                long excess = totalSize - maxSize;
                for (File file : files) {
                    if (excess <= 0) {
                        break;
                    }
                    // Every file name must parse as a UUID. Otherwise the exception ends this
                    // pass, and a log line is the only trace.
                    UUID uuidFromString = UUID.fromString(file.getName());
                    if (!this$0.keepInCachePolicy.invoke(uuidFromString).booleanValue()) {
                        excess -= file.length();
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
            Log.error(e.getLocalizedMessage());
        }
    }

    public final void saveCoverForEdition(UUID editionId, byte[] imageBytes) {
        File file;
        Intrinsics.checkNotNullParameter(editionId, "editionId");
        Intrinsics.checkNotNullParameter(imageBytes, "imageBytes");
        File file2 = this.cacheFolder;
        if (file2 == null) {
            return;
        }
        String string = editionId.toString();
        Locale locale = Locale.ENGLISH;
        // Locale.ENGLISH keeps the lowercase name the same on every device locale, so it matches
        // the name that the read methods build.
        String lowerCase = string.toLowerCase(locale);
        file = new File(file2, lowerCase);
        Helpers.saveBytesToDisk(file, imageBytes);
    }

    private void purge() {
        File file = this.cacheFolder;
        if (file == null) {
            return;
        }
        this.fsExecutor.execute(() -> purgeFiles(file, this));
    }

    public final Bitmap coverForEdition(UUID editionId) {
        File file;
        Intrinsics.checkNotNullParameter(editionId, "editionId");
        File file2 = this.cacheFolder;
        if (file2 == null) {
            return null;
        }
        String string = editionId.toString();
        Locale locale = Locale.ENGLISH;
        String lowerCase = string.toLowerCase(locale);
        file = new File(file2, lowerCase);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Returns null when the file is missing or cannot be decoded. The default options decode
        // the image at full size.
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    public final IntSize coverSizeForEdition(UUID editionId) {
        File file;
        Intrinsics.checkNotNullParameter(editionId, "editionId");
        File file2 = this.cacheFolder;
        if (file2 == null) {
            return null;
        }
        String string = editionId.toString();
        Locale locale = Locale.ENGLISH;
        String lowerCase = string.toLowerCase(locale);
        file = new File(file2, lowerCase);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding reads the width and height without allocating pixels. When the file
        // is absent or unreadable, the outputs stay below 1 and null is returned.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int outWidth = options.outWidth;
        if (outWidth < 1 || options.outHeight < 1) {
            return null;
        }
        return new IntSize(outWidth, options.outHeight);
    }
}
