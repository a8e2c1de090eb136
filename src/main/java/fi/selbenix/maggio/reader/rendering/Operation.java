package fi.selbenix.maggio.reader.rendering;

import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;

/**
 * A unit of rendering work on one page orientation, queued in the RuleEngine, which orders it by
 * issue, page, orientation and intra-page priority and runs it on its operations thread.
 */
public abstract class Operation implements Runnable {
    public interface CompletionListener {
        /**
         * Called on the operations thread after a run that was not cancelled.
         */
        void onOperationCompleted(Operation operation, OperationResults results);
    }

    private final boolean mUseCache;
    /**
     * Volatile because cancel() can come from another thread than the operations thread running
     * run().
     */
    private volatile boolean mCancelled;
    private CompletionListener mCompletionListener;

    /**
     * @param useCache whether the operation may take and keep its images in the image cache
     */
    protected Operation(boolean useCache) {
        mUseCache = useCache;
    }

    public abstract OperationResults doOperation();

    public abstract Issue getIssue();

    public abstract String getIssueID();

    public abstract Orientation getOrientation();

    public abstract Page getPage();

    public abstract int getPageIndex();

    /**
     * Lower runs first among operations of equally near pages.
     */
    public abstract int getIntraPagePriority();

    protected boolean usesCache() {
        return mUseCache;
    }

    public void setCompletionListener(CompletionListener completionListener) {
        mCompletionListener = completionListener;
    }

    public void cancel() {
        mCancelled = true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public final void run() {
        // Cancelling does not stop doOperation here; it only keeps the listener from hearing the
        // result.
        OperationResults results = doOperation();
        // Read once into a local, so a concurrent setCompletionListener cannot change it between
        // the null check and the call.
        CompletionListener listener = mCompletionListener;
        if (listener != null && !mCancelled) {
            listener.onOperationCompleted(this, results);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{issueID='" + getIssueID() + "', pageIndex=" + getPageIndex()
                + ", orientation=" + getOrientation() + ", useCache=" + mUseCache + " }";
    }
}
