package fi.selbenix.richiefetch.manifest;

/** A file of a manifest: where it goes, where it comes from, its content hash and size. */
public class ManifestFile {
    private final String mRelativePath;
    private final String mRemoteUrl;
    private final String mHashId;
    private final long mSize;

    /**
     * When built by ManifestParser, relativePath stays inside the files folder and hashId holds
     * only letters, digits, "-" and "_".
     */
    ManifestFile(String relativePath, String remoteUrl, String hashId, long size) {
        mRelativePath = relativePath;
        mRemoteUrl = remoteUrl;
        mHashId = hashId;
        mSize = size;
    }

    public String getRelativePath() {
        return mRelativePath;
    }

    public String getRemoteUrl() {
        return mRemoteUrl;
    }

    public String getHashId() {
        return mHashId;
    }

    /** The size in bytes, or -1 when the manifest does not give it. */
    public long getSize() {
        return mSize;
    }
}
