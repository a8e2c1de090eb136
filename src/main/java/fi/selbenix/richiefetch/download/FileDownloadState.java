package fi.selbenix.richiefetch.download;

/** Progress of one file: state 0 not started, 1 started, 2 finished. */
class FileDownloadState {
    /**
     * Only 0, 1 and 2, as the class comment gives.
     */
    int downloadState;
    long totalBytesReceived;
}
