package fi.selbenix.maggio.reader.util;

import androidx.core.util.AtomicFile;

import fi.selbenix.common.Log;

import java.io.FileOutputStream;

public final class IOUtils {
    private IOUtils() {
    }

    /**
     * Abandons an atomic write: the stream is closed and the partial new file removed, leaving
     * the old file as it was. Errors are only logged.
     */
    public static void failSilently(AtomicFile atomicFile, FileOutputStream stream) {
        // A null stream is ignored, so this can be called even when the write never opened one.
        if (stream == null) {
            return;
        }
        // Failures are logged, not rethrown, so abandoning the write never replaces the caller's
        // own error.
        try {
            atomicFile.failWrite(stream);
        } catch (Exception e) {
            Log.error(e);
        }
    }
}
