package fi.selbenix.richiefetch.download;

import fi.selbenix.richiefetch.manifest.Manifest;

/**
 * The returned download is already started, so callers do not start it themselves.
 */
public interface IFilesDownloadFactory {
    /** Starts downloading every file of the manifest. */
    FilesDownload startedDownloadForManifest(Manifest manifest, FilesDownload.FilesDownloadListener listener);
}
