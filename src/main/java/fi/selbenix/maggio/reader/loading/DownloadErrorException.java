package fi.selbenix.maggio.reader.loading;

/**
 * A download of issue data failed; what was downloaded so far is kept for resuming.
 */
public class DownloadErrorException extends Exception {
    public DownloadErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
