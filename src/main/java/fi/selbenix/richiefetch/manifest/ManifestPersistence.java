package fi.selbenix.richiefetch.manifest;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores a manifest as it was downloaded, with the assets URL its paths resolve against:
 * {"assetsPath": ..., "manifest": "<the manifest text>"}.
 */
public final class ManifestPersistence {
    private ManifestPersistence() {
    }

    /** Null when nothing valid is stored at the path. */
    public static Manifest parseManifestFromPath(String path) {
        final File file = new File(path);
        // A missing path or a folder gives null without trying to read.
        if (!file.isFile()) {
            return null;
        }
        final String stored = Helpers.loadStringFromDisk(file);
        if (stored == null) {
            return null;
        }
        try {
            final JSONObject json = new JSONObject(stored);
            // Both keys are required. The stored text goes back through the parser, so a stored
            // manifest is checked like a downloaded one.
            return ManifestParser.parseManifest(json.getString("manifest"), json.getString("assetsPath"));
        } catch (JSONException e) {
            Log.error(e);
            return null;
        }
    }

    /** Writes to a side file first and renames it into place, so a reader never sees half of it. */
    public static boolean writeManifestData(String manifestData, String assetsPath, String destinationPath) {
        final File destination = new File(destinationPath);
        // Taken from the absolute file, so a bare file name still gets its parent folder. The call
        // fails only when the folder is absent and cannot be made.
        final File parent = destination.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        // The side file sits next to the destination, so the rename stays within one folder.
        final File partial = new File(destinationPath + ".partial");
        try {
            final String stored = new JSONObject().put("assetsPath", assetsPath).put("manifest", manifestData).toString();
            Helpers.saveStringToDisk(partial, stored);
        } catch (JSONException e) {
            Log.error(e);
            return false;
        }
        // False when the rename fails; the destination then keeps whatever it held before.
        return partial.renameTo(destination);
    }
}
