package fi.selbenix.maggio.reader.loading;

/**
 * Turns a file of an issue package, as downloaded, into what is stored on disk.
 */
public interface DataProcessor {
    /**
     * @return the processed bytes, or null when the data cannot be processed
     */
    byte[] processData(byte[] data);
}
