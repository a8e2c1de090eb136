/*
 * Returns true if the path already exists, even as a file, or if mkdirs creates it along with its
 * parents.
 */
package fi.selbenix.common.urldownload;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public final class FileExtensionsKt {
    public static final boolean ensureDirExists(File file) {
        Intrinsics.checkNotNullParameter(file, "<this>");
        return file.exists() || file.mkdirs();
    }
}
