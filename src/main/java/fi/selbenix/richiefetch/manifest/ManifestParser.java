package fi.selbenix.richiefetch.manifest;

import fi.selbenix.common.Log;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a manifest: {"files": [{"path": "css/site.css", "hash": "9f86d0...", "size": 1234}, ...]}.
 * Each file is fetched from its path resolved against the assets URL (the manifest's own folder)
 * unless it gives a "url" of its own. The hash names the file while it is downloaded, so it must be
 * letters, digits, "-" or "_"; the size may be left out.
 */
public final class ManifestParser {
    /**
     * The whole string must match, so an empty hash, or one containing "/" or ".", is rejected.
     */
    private static final Pattern HASH_PATTERN = Pattern.compile("[A-Za-z0-9_-]+");

    private ManifestParser() {
    }

    /**
     * False for a leading "/" or "\", or for a ".." segment under either separator. For example,
     * "a/../b" fails while "a/..b" passes.
     */
    private static boolean isRelativeInside(String path) {
        if (path.startsWith("/") || path.startsWith("\\")) {
            return false;
        }
        for (String part : path.split("[/\\\\]")) {
            if (part.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /** Null when the data is not a valid manifest. */
    public static Manifest parseManifest(String manifestData, String assetsPath) {
        // A missing key, a wrong type, or a bad assetsPath throws and ends as null.
        try {
            final URI assetsUri = new URI(assetsPath);
            final JSONArray filesJson = new JSONObject(manifestData).getJSONArray("files");
            final List<ManifestFile> files = new ArrayList<>();
            for (int i = 0; i < filesJson.length(); i++) {
                final JSONObject fileJson = filesJson.getJSONObject(i);
                final String path = fileJson.getString("path");
                final String hash = fileJson.getString("hash");
                // A single bad entry rejects the whole manifest, not just that file.
                if (path.isEmpty() || !isRelativeInside(path) || !HASH_PATTERN.matcher(hash).matches()) {
                    Log.error("Bad manifest entry: " + fileJson);
                    return null;
                }
                final String url = fileJson.has("url") ? fileJson.getString("url") : assetsUri.resolve(path).toString();
                files.add(new ManifestFile(path, url, hash, fileJson.optLong("size", -1)));
            }
            return new Manifest(files);
        } catch (Exception e) {
            Log.error(e);
            return null;
        }
    }
}
