package fi.selbenix.ads;

import androidx.annotation.NonNull;

import fi.selbenix.common.Log;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Which ads of a container are complete on disk: an ad directory counts once its download has
 * finished and left the marker file in it.
 */
final class AdDiskMapper {
    private static final String LOADED_MARKER = ".loaded";

    private AdDiskMapper() {
    }

    /** Puts the complete ads of the container into the map, by id, and returns the map. */
    @NonNull
    static Map<String, File> mapContainer(@NonNull Map<String, File> ads, @NonNull File container) {
        // listFiles() gives null when the container is missing or not a directory; the map then
        // comes back unchanged.
        final File[] adDirs = container.listFiles();
        if (adDirs != null) {
            for (File adDir : adDirs) {
                // A directory without the marker is an unfinished or failed download and is left
                // out.
                if (adDir.isDirectory() && new File(adDir, LOADED_MARKER).exists()) {
                    ads.put(adDir.getName(), adDir);
                }
            }
        }
        return ads;
    }

    static boolean markLoaded(@NonNull File adDir) {
        try {
            // createNewFile() is false when the marker already exists; the exists() check makes a
            // repeated mark count as success.
            return new File(adDir, LOADED_MARKER).createNewFile() || new File(adDir, LOADED_MARKER).exists();
        } catch (IOException e) {
            Log.error(e);
            return false;
        }
    }
}
