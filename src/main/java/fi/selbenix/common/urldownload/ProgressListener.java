package fi.selbenix.common.urldownload;

/**
 * Told how much of a response has been received.
 */
public interface ProgressListener {
    /**
     * @param totalBytesReceivedSoFar bytes of the body received so far
     * @param totalBytesExpected the length of the body, or -1 if unknown
     */
    void onProgressUpdate(long totalBytesReceivedSoFar, long totalBytesExpected);
}
