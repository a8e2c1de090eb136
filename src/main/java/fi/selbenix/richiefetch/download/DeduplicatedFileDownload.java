/*
 * A download whose real work is plugged in later: an owner installs start and cancel callbacks,
 * and this object records the listener and the cancelled state for it. Each callback runs at most
 * once and is cleared after use.
 */
package fi.selbenix.richiefetch.download;

/**
 * Stores the file path and applies download functionality to {@code mStartFunction} to be called
 * later.
 */
public class DeduplicatedFileDownload implements IFileDownload {

    private final String mDestinationPath;
    /**
     * Package-visible, and set by start even when no start function is installed yet, so the
     * listener is still available afterwards.
     */
    FileDownloadListener mListener;
    private StartFunction mStartFunction;
    private CancelFunction mCancelFunction;
    private boolean mIsCancelled;

    public DeduplicatedFileDownload(String destinationPath) {
        mDestinationPath = destinationPath;
    }

    @Override
    public void cancel() {
        mIsCancelled = true;
        // Before a cancel function is set, cancel only sets the flag, which the owner can read
        // through isCancelled.
        if (mCancelFunction != null) {
            mCancelFunction.invoke(this);
            mCancelFunction = null;
        }
    }

    @Override
    public void start(FileDownloadListener listener) {
        // A start after cancel is ignored, and its listener is not kept.
        if (mIsCancelled) return;
        mListener = listener;
        if (mStartFunction != null) {
            mStartFunction.invoke(listener);
            mStartFunction = null;
        }
    }

    public String destinationPath() {
        return mDestinationPath;
    }


    public boolean isCancelled() {
        return mIsCancelled;
    }

    public void setCancelFunction(CancelFunction mCancelFunction) {
        this.mCancelFunction = mCancelFunction;
    }

    public void setStartFunction(StartFunction mStartFunction) {
        this.mStartFunction = mStartFunction;
    }

    @FunctionalInterface
    public interface CancelFunction {
        void invoke(DeduplicatedFileDownload downloader);
    }

    @FunctionalInterface
    public interface StartFunction {
        void invoke(FileDownloadListener listener);
    }
}
