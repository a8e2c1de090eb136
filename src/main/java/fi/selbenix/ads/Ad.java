package fi.selbenix.ads;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * An ad whose files are on disk, in the directory named by its id inside its container. An MRAID
 * ad starts at index.html, a native ad is described by richiead-index.json.
 */
public class Ad {
    private static final String INDEX_FILE_NAME = "index.html";

    private final String mIdentifier;
    private final File mContainerDir;
    private final AdManagerInternal mAdManagerInternal;

    /**
     * The id becomes a directory name under the container, so it must be a single path segment.
     */
    Ad(@NonNull String identifier, @NonNull File containerDir, @NonNull AdManagerInternal adManagerInternal) {
        mIdentifier = identifier;
        mContainerDir = containerDir;
        mAdManagerInternal = adManagerInternal;
    }

    @NonNull
    public String getIdentifier() {
        return mIdentifier;
    }

    @NonNull
    public File getContainerDir() {
        return mContainerDir;
    }

    @NonNull
    public File getDir() {
        // Built on each call, not stored. For container /x/ads and id ad1 this is /x/ads/ad1.
        return new File(mContainerDir, mIdentifier);
    }

    @NonNull
    public File getLocalIndex() {
        // The MRAID entry page inside getDir(), for example /x/ads/ad1/index.html.
        return new File(getDir(), INDEX_FILE_NAME);
    }

    /** The index as a file: URL, for example file:///data/.../ads/ad1/index.html. */
    @NonNull
    public String getLocalIndexURL() {
        return Uri.fromFile(getLocalIndex()).toString();
    }

    @NonNull
    AdManagerInternal getAdManagerInternal() {
        return mAdManagerInternal;
    }

    @NonNull
    @Override
    public String toString() {
        return "Ad{" + mIdentifier + " in " + mContainerDir + "}";
    }
}
