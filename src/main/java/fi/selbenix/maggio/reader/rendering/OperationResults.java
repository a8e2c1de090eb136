package fi.selbenix.maggio.reader.rendering;

/**
 * The result object of a successful operation, or the exception of a failed one.
 */
public class OperationResults {
    private final Object mResult;
    private final Exception mException;

    /**
     * Each constructor sets exactly one side; a null result with no exception still counts as
     * success.
     */
    public OperationResults(Object result) {
        mResult = result;
        mException = null;
    }

    public OperationResults(Exception exception) {
        mResult = null;
        mException = exception;
    }

    public Object getResult() {
        return mResult;
    }

    public Exception getException() {
        return mException;
    }
}
