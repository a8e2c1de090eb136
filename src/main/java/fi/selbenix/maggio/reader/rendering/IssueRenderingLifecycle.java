package fi.selbenix.maggio.reader.rendering;

import fi.selbenix.common.Log;

/**
 * Keeps the native page renderer's shared data (the issue's common bitmap store) loaded while
 * the issue is being rendered. MDF pages are drawn by the native renderer library; without it
 * there is no lifecycle and only image pages are drawn.
 */
public class IssueRenderingLifecycle implements IssueRenderingLifecycleListener {
    private static final String NATIVE_LIBRARY = "maggioreader";
    /**
     * Volatile so create() and areNativeLibrariesLoaded() can read it without taking the lock that
     * loadNativeLibraries() holds.
     */
    private static volatile boolean sNativeLibrariesLoaded;

    private final String mIssueID;

    private IssueRenderingLifecycle(String issueID) {
        mIssueID = issueID;
    }

    /**
     * Loads the native renderer once; a device or host without it is logged and carries on.
     */
    public static synchronized void loadNativeLibraries() {
        if (sNativeLibrariesLoaded) {
            return;
        }
        try {
            System.loadLibrary(NATIVE_LIBRARY);
            // Set only after a successful load, so a failed load is tried again on the next call.
            sNativeLibrariesLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            Log.warn("Native renderer '" + NATIVE_LIBRARY + "' not available, MDF pages are not drawn: " + e.getMessage());
        }
    }

    public static boolean areNativeLibrariesLoaded() {
        return sNativeLibrariesLoaded;
    }

    /**
     * Null when the native renderer is not loaded.
     */
    public static IssueRenderingLifecycle create(String issueID) {
        // Without the library the native methods would throw UnsatisfiedLinkError, so callers get
        // null instead of an instance.
        return sNativeLibrariesLoaded ? new IssueRenderingLifecycle(issueID) : null;
    }

    @Override
    public void issueRenderingContextDidBeginForIssue(String issueID) {
        // Calls come for every issue; only this instance's own issue begins or ends its native
        // context.
        if (mIssueID.equals(issueID)) {
            beginRenderingContext(mIssueID);
        }
    }

    @Override
    public void issueRenderingContextDidEndForIssue(String issueID) {
        if (mIssueID.equals(issueID)) {
            endRenderingContext(mIssueID);
        }
    }

    private static native void beginRenderingContext(String issueID);

    private static native void endRenderingContext(String issueID);
}
