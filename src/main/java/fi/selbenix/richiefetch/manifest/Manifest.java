package fi.selbenix.richiefetch.manifest;

import java.util.Collections;
import java.util.List;

/** The files that together make up one download. */
public class Manifest {
    private final List<ManifestFile> mFiles;

    Manifest(List<ManifestFile> files) {
        // The list is wrapped, not copied: callers cannot change it through getFiles, but changes
        // to the given list still show.
        mFiles = Collections.unmodifiableList(files);
    }

    public List<ManifestFile> getFiles() {
        return mFiles;
    }
}
