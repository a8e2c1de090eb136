package fi.selbenix.richiefetch.download;

/** One file to fetch; the listener hears how it goes. */
public interface IFileDownload {
    void start(FileDownloadListener listener);

    /**
     * For a deduplicated download, this only leaves the shared fetch; the fetch itself stops when
     * its last asker cancels.
     */
    void cancel();
}
