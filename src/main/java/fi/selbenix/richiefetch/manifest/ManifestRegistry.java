package fi.selbenix.richiefetch.manifest;

import fi.selbenix.common.Log;
import fi.selbenix.common.files.AtomicFileDataStore;
import fi.selbenix.common.files.RelativePathFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Which manifests have files in which folders, so a file needed again can be copied from disk
 * instead of downloaded. Manifests downloaded and stored are kept in the data store across launches
 * (paths inside the base directory relative to it); manifests handed in directly are kept for this
 * run only.
 */
public class ManifestRegistry {
    /**
     * Holds the stored-manifest map as JSON, manifest path to files folder, both in stored form.
     */
    private final AtomicFileDataStore mDataStore;
    private final RelativePathFactory mPathFactory;
    /** Stored manifest path to files folder, both relative; read on first use. */
    private Map<String, String> mStoredManifests;
    private final Map<String, Manifest> mParsedManifests = new HashMap<>();
    private final Map<String, Manifest> mEphemeralManifests = new HashMap<>();

    public ManifestRegistry(AtomicFileDataStore dataStore, RelativePathFactory pathFactory) {
        mDataStore = dataStore;
        mPathFactory = pathFactory;
    }

    /**
     * Registering the same folder again replaces its manifest. Nothing here is written to the data
     * store.
     */
    public synchronized void registerEphemeralManifest(Manifest manifest, String filesFolderPath) {
        mEphemeralManifests.put(filesFolderPath, manifest);
    }

    public synchronized void registerManifestFromPath(String manifestPath, String filesFolderPath) {
        loadStoredManifests();
        // A manifest path registered again is mapped to the new folder.
        mStoredManifests.put(storedPath(manifestPath), storedPath(filesFolderPath));
        mParsedManifests.remove(manifestPath);
        // The whole map is rewritten on every registration, so the store always holds all stored
        // manifests.
        mDataStore.write(new JSONObject(mStoredManifests).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Paths where registered manifests put a file with this content hash. */
    public synchronized List<String> pathsForHash(String hashId) {
        // Files of ephemeral manifests come first in the list. The same hash in several files or
        // manifests gives several paths, and an unknown hash gives an empty list.
        loadStoredManifests();
        final List<String> paths = new ArrayList<>();
        for (Map.Entry<String, Manifest> entry : mEphemeralManifests.entrySet()) {
            addPaths(paths, entry.getValue(), entry.getKey(), hashId);
        }
        for (Map.Entry<String, String> entry : mStoredManifests.entrySet()) {
            // Stored paths are made absolute before use, so this cache key matches the paths
            // stored through storedPath.
            final String manifestPath = absolutePath(entry.getKey());
            Manifest manifest = mParsedManifests.get(manifestPath);
            if (manifest == null) {
                manifest = ManifestPersistence.parseManifestFromPath(manifestPath);
                if (manifest == null) {
                    continue;
                }
                mParsedManifests.put(manifestPath, manifest);
            }
            // A manifest whose file is missing or invalid was skipped above and adds no paths.
            addPaths(paths, manifest, absolutePath(entry.getValue()), hashId);
        }
        return paths;
    }

    /** Relative to the base directory when inside it, otherwise absolute. */
    private String storedPath(String path) {
        final String relativePath = mPathFactory.relativePath(path);
        // A null from relativePath means the path lies outside the base directory, so it is kept
        // absolute.
        return relativePath != null ? relativePath : new File(path).getAbsolutePath();
    }

    private String absolutePath(String storedPath) {
        // Paths stored outside the base directory were stored absolute and are returned as they
        // are.
        return new File(storedPath).isAbsolute() ? storedPath : mPathFactory.absolutePath(storedPath);
    }

    private static void addPaths(List<String> paths, Manifest manifest, String folderPath, String hashId) {
        for (ManifestFile file : manifest.getFiles()) {
            if (hashId.equals(file.getHashId())) {
                paths.add(new File(folderPath, file.getRelativePath()).getAbsolutePath());
            }
        }
    }

    private void loadStoredManifests() {
        if (mStoredManifests != null) {
            return;
        }
        // The map is set before reading, so unreadable data leaves it empty and is not read again;
        // the next registration then overwrites the store.
        mStoredManifests = new HashMap<>();
        final byte[] stored = mDataStore.read();
        if (stored == null) {
            return;
        }
        try {
            final JSONObject json = new JSONObject(new String(stored, StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                mStoredManifests.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            Log.error(e);
        }
    }
}
