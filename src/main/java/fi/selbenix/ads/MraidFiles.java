/*
 * Names the current MRAID file as the middle part plus a suffix inside a base directory, writes
 * its contents, and deletes every other file in that directory ending with the same suffix.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;

import java.io.File;
import java.io.FilenameFilter;

class MraidFiles {

    @NonNull
    private final File mBaseDirectory;
    @NonNull
    private final File mMraidFile;

    @NonNull
    private final String mFilenameSuffix;

    public MraidFiles(@NonNull File baseDirectory, @NonNull String mraidMiddle, @NonNull String filenameSuffix) {
        super();
        mBaseDirectory = baseDirectory;
        mMraidFile = new File(baseDirectory, mraidMiddle + filenameSuffix);
        mFilenameSuffix = filenameSuffix;
    }

    public void removeOldMraidFiles() {
        // listFiles returns null when the directory does not exist or cannot be read, which the
        // check below treats as nothing to delete.
        File[] mraidFiles = mBaseDirectory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(@Nullable File dir, @Nullable String mraidFilename) {
                return mraidFilename.endsWith(mFilenameSuffix);
            }
        });
        if (mraidFiles != null && mraidFiles.length > 0) {
            for (File file : mraidFiles) {
                // Compared by name only, since every candidate comes from the base directory; the
                // current file is kept.
                if (!file.getName().equals(mMraidFile.getName())) {
                    Log.debug("Deleting old MRAID file: " + file.getName());
                    boolean isFileDeleted = file.delete();
                    // A failed delete is logged and the loop continues with the remaining files.
                    if (!isFileDeleted) {
                        Log.error("Could not delete file: " + file.getName());
                    }
                }
            }
        }
    }

    @NonNull
    public File getMraidFile() {
        return mMraidFile;
    }

    public void saveMraid(@Nullable String mraidFileContents) {
        Helpers.saveStringToDisk(mMraidFile, mraidFileContents);
    }
}
