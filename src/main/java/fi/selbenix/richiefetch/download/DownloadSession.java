/*
 * Turns a manifest into a started FilesDownload for one destination folder. Each manifest file is
 * mapped through the shared factory chain with its URL, hash id, size, a path inside the folder
 * and the session's priority. A file whose relative path would land outside the folder gets no
 * download: the mapper returns null for it.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.richiefetch.manifest.Manifest;
import fi.selbenix.richiefetch.manifest.ManifestFile;

import java.io.File;
import java.io.IOException;

public class DownloadSession implements IFilesDownloadFactory {
    private final IManifestFileDownloadFactory mManifestFileDownloadFactory;
    private final String mDestinationDir;
    private final Boolean mPrioritized;

    public DownloadSession(IManifestFileDownloadFactory manifestFileDownloadFactory, String destinationDir, boolean prioritized) {
        mManifestFileDownloadFactory = manifestFileDownloadFactory;
        mDestinationDir = destinationDir;
        mPrioritized = prioritized;
    }

    @Override
    public FilesDownload startedDownloadForManifest(Manifest manifest, FilesDownload.FilesDownloadListener listener) {
        FilesDownload filesDownload = new FilesDownload(manifest.getFiles(), (ManifestFile file) -> {
            String destinationPath = destinationPathInDir(file.getRelativePath());
            if (destinationPath == null) {
                return null;
            }
            return mManifestFileDownloadFactory.getFileDownload(file.getRemoteUrl(), file.getHashId(), file.getSize(), destinationPath, mPrioritized);
        });
        filesDownload.start(listener);
        return filesDownload;
    }

    /**
     * Compares canonical paths to keep the result inside mDestinationDir. With dir /data/out, the
     * path ../x resolves to /data/x, which lacks the prefix /data/out/ and yields null. The
     * appended separator stops /data/outside from passing as inside /data/out. Any IOException
     * also yields null, and the path returned is absolute, not canonical.
     */
    private String destinationPathInDir(String relativePath) {
        File destination = new File(mDestinationDir, relativePath);
        try {
            String base = new File(mDestinationDir).getCanonicalPath();
            String target = destination.getCanonicalPath();
            String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (!target.startsWith(basePrefix)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return destination.getAbsolutePath();
    }
}
