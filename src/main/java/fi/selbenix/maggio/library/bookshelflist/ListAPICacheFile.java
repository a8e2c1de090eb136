/*
 * Stores the cache string in one file through the Helpers disk routines: save writes the whole
 * string, read loads it back, and delete removes the file.
 */
package fi.selbenix.maggio.library.bookshelflist;

import kotlin.jvm.internal.Intrinsics;
import fi.selbenix.common.Helpers;

import java.io.File;


public final class ListAPICacheFile implements ListAPICachePersistence {

    private final File file;

    public ListAPICacheFile(final File file) {
        Intrinsics.checkNotNullParameter(file, "file");
        this.file = file;
    }

    @Override
    public void save(String data) {
        Intrinsics.checkNotNullParameter(data, "data");
        Helpers.saveStringToDisk(this.file, data);
    }

    @Override
    public void delete() {
        // The boolean result of File.delete is ignored, so a failed removal goes unreported.
        this.file.delete();
    }

    @Override
    public String read() {
        return Helpers.loadStringFromDisk(this.file);
    }
}
