/*
 * Schedules rendering operations grouped by issue ID and runs them one at a time on a background
 * thread, ordering both issues and the pages within an issue. Public calls post their work to an
 * internal handler thread, which alone reads and changes the queues, the issue ranking and the set
 * of executing operations. When an operation finishes, its completion is posted back to that
 * thread, which frees the slot and starts the next one. Changes in which issues rank at the top
 * are reported to weakly held listeners through the main-thread handler.
 */
package fi.selbenix.maggio.reader.rendering;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.common.utils.AndroidVersionUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

public class RuleEngine {
    /**
     * TOC_GRID orders pages by their position in the visible list, PAGES also applies the
     * intra-page tie-break in the comparator, and every other mode orders by distance to the
     * nearest visible page.
     */
    public enum ViewMode {
        UNKNOWN,
        PAGES,
        PAGES_ZOOMED,
        TOC_GRID
    }

    /**
     * Maps a page index to a sort key, where a lower key runs earlier.
     */
    public abstract static class Function<T> {
        public abstract T function(T compareParam);
    }

    /**
     * Listeners are held weakly, so a listener that is collected without being removed leaves a
     * cleared reference that notification skips.
     */
    private final List<WeakReference<IssueRenderingLifecycleListener>> mRenderingLifecycleListeners =
            new ArrayList<WeakReference<IssueRenderingLifecycleListener>>();
    /**
     * Pending operations per issue ID; the head of each list is the next one to start, and the
     * list is re-sorted whenever priorities change.
     */
    private final HashMap<String, ArrayList<Operation>> mOperationPriorityQueues =
            new HashMap<String, ArrayList<Operation>>();
    /**
     * Kept in the order downloads began; downloadBegan moves a repeated ID to the end.
     */
    private final ArrayList<String> mDownloadingIssues = new ArrayList<String>();
    private final ArrayList<String> mIssuesWithMandatoryPagesProcessed = new ArrayList<String>();
    private final ArrayList<Operation> mExecutingOperations = new ArrayList<Operation>();
    private final Handler mInternalQueue;
    private final Handler mOperationsBackgroundQueue;
    private final Handler mMainThreadHandler;
    /**
     * Issue ranking from the last reprioritizeIssues call; it is replaced rather than changed, so
     * sets already posted to the main thread stay stable.
     */
    private LinkedHashSet<String> mIssueIDPriorityList = new LinkedHashSet<String>();
    /**
     * Caps mExecutingOperations; with 1, an operation starts only after the previous one's
     * completion has been handled on the internal thread.
     */
    private final int mMaxConcurrentOperations;

    private String mCurrentlyReadingIssueID;
    private int[] mVisiblePages;
    private Orientation mCurrentOrientation;
    private ViewMode mViewMode;

    /**
     * Each queue gets its own HandlerThread, so sorting and bookkeeping never wait behind a
     * running operation.
     */
    public RuleEngine() {
        HandlerThread handlerThread = new HandlerThread(toString() + ".internal");
        handlerThread.start();
        mInternalQueue = new Handler(handlerThread.getLooper());

        HandlerThread handlerThread2 = new HandlerThread(toString() + ".operations");
        handlerThread2.start();
        mOperationsBackgroundQueue = new Handler(handlerThread2.getLooper());

        mMainThreadHandler = AndroidVersionUtils.mainLooperHandler();
        mMaxConcurrentOperations = 1;
        mViewMode = ViewMode.UNKNOWN;

        // Process.setThreadPriority(int) affects the calling thread, so it has to run as a task on
        // each handler thread.
        mInternalQueue.post(() -> Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND));
        mOperationsBackgroundQueue.post(() -> Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND));
    }

    /**
     * Runs on the internal thread: files the operation under its issue, re-sorts only that issue's
     * queue using the rules for its role, then tries to fill a free execution slot.
     */
    private void addOperationInternal(final Operation operation) {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        final String issueID = operation.getIssueID();
        ArrayList<Operation> queue = mOperationPriorityQueues.get(issueID);
        if (queue == null) {
            queue = new ArrayList<Operation>();
            mOperationPriorityQueues.put(issueID, queue);
        }

        queue.add(operation);

        // The currently read issue is sorted around the visible pages; any other issue is sorted
        // from page 0 upward.
        if (issueID.equals(mCurrentlyReadingIssueID))
            reprioritizeOperationsForCurrentlyReadingIssue();
        else
            reprioritizeOperationsForProcessingOrPreparingIssue(issueID);

        startNextOperation();
    }

    private void notifyReprioritizedIssues(final LinkedHashSet<String> newTop,
                                           final LinkedHashSet<String> notTop) {
        notifyLifecycleListeners(newTop, notTop);
    }

    /**
     * End notifications are sent before begin notifications, so a listener sees issues leave the
     * top set before new ones join.
     */
    private void notifyLifecycleListeners(final LinkedHashSet<String> newTop,
                                          final LinkedHashSet<String> notTop) {
        for (final String issueID : notTop) {
            notifyLifecycleListenersRenderingContextDidEndForIssue(issueID);
        }

        for (final String issueID : newTop) {
            notifyLifecycleListenersRenderingContextDidBeginForIssue(issueID);
        }
    }

    private void notifyLifecycleListenersRenderingContextDidBeginForIssue(
            final String issueID) {
        Assertions.assertMainThread();

        for (final WeakReference<IssueRenderingLifecycleListener> listenerRef : mRenderingLifecycleListeners) {
            final IssueRenderingLifecycleListener listener = listenerRef.get();
            if (listener != null) {
                listener.issueRenderingContextDidBeginForIssue(issueID);
            }
        }
    }

    private void notifyLifecycleListenersRenderingContextDidEndForIssue(
            final String issueID) {
        Assertions.assertMainThread();

        for (final WeakReference<IssueRenderingLifecycleListener> listenerRef : mRenderingLifecycleListeners) {
            final IssueRenderingLifecycleListener listener = listenerRef.get();

            if (listener != null) {
                listener.issueRenderingContextDidEndForIssue(issueID);
            }
        }
    }

    /**
     * Only queued operations are cancelled; one already taken off the queue to execute is not
     * touched here.
     */
    private void removeIssue(final String issueID) {
        final ArrayList<Operation> operations = mOperationPriorityQueues.get(issueID);
        if (operations != null) {
            for (final Operation operation : operations) {
                operation.cancel();
            }
        }
        mOperationPriorityQueues.remove(issueID);
        mIssuesWithMandatoryPagesProcessed.remove(issueID);
    }

    /**
     * Builds the ranking as the reading issue first, then downloading issues whose mandatory pages
     * are not yet processed, then the remaining downloading issues.
     */
    private void reprioritizeIssues() {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        final LinkedHashSet<String> topRank = new LinkedHashSet<String>();
        if (null != mCurrentlyReadingIssueID) {
            topRank.add(mCurrentlyReadingIssueID);
        }
        for (final String issueID : mDownloadingIssues) {
            if (!mIssuesWithMandatoryPagesProcessed.contains(issueID)) {
                topRank.add(issueID);
            }
        }
        // LinkedHashSet keeps first-insertion order, so this only appends the already-processed
        // downloads. Example: reading C, downloading [B, D] with B processed gives {C, D, B}; with
        // an old list {A, B}, newTop is {C, D} and notTop is {A}.
        topRank.addAll(mDownloadingIssues);
        final LinkedHashSet<String> newTop = new LinkedHashSet<String>(topRank);
        newTop.removeAll(mIssueIDPriorityList);

        final LinkedHashSet<String> notTop = new LinkedHashSet<String>(mIssueIDPriorityList);
        notTop.removeAll(topRank);

        if (newTop.size() > 0 || notTop.size() > 0) {
            // The sets are built on this thread and read on the main thread only after the post.
            mMainThreadHandler.post(() -> notifyReprioritizedIssues(newTop, notTop));
        }
        mIssueIDPriorityList = topRank;
    }

    /**
     * Re-sorts the reading issue's queue in place; it does nothing until visible pages are known.
     */
    private void reprioritizeOperationsForCurrentlyReadingIssue() {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        final ArrayList<Operation> operations = mOperationPriorityQueues.get(mCurrentlyReadingIssueID);
        if (operations == null || operations.size() == 0 || mVisiblePages == null
                || mVisiblePages.length == 0) {
            return;
        }

        Function<Integer> pageIndexToInt = null;
        if (mViewMode == ViewMode.TOC_GRID) {
            // Visible pages key to their position and all other pages come after them, in page
            // order. Example: visible [4, 5, 6] gives page 5 key 1 and page 2 key 3 + 2 = 5.
            pageIndexToInt = new Function<Integer>() {
                @Override
                public Integer function(Integer input) {
                    int index = -1;
                    for (int i = 0; i < mVisiblePages.length; i++) {
                        if (input == mVisiblePages[i]) {
                            index = i;
                            break;
                        }
                    }
                    if (index != -1) {
                        return index;
                    }

                    return mVisiblePages.length + input;
                }
            };
        } else {
            // Key is the distance to the nearest visible page. Example: visible [4, 5] gives page
            // 8 key 3 and page 5 key 0.
            pageIndexToInt = new Function<Integer>() {
                @Override
                public Integer function(Integer input) {
                    int nearestDistance = Integer.MAX_VALUE;

                    for (final int visiblePageIndex : mVisiblePages) {
                        if (input == visiblePageIndex) {
                            return 0;
                        }
                        final int d = Math.abs(visiblePageIndex - input);
                        if (d < nearestDistance) {
                            nearestDistance = d;
                        }
                    }

                    return nearestDistance;
                }
            };
        }

        final Function<Integer> finalPageFunction = pageIndexToInt;

        // Collections.sort is stable, so operations that compare equal keep the order in which
        // they were added.
        Collections.sort(operations, (lhs, rhs) -> {
            // Mergeable means a spread-layout issue where either page carries an ad ID; such pairs
            // skip the orientation split below.
            final boolean pagesCanBeMerged = lhs.getIssue().usesSpreadLayout()
                    && (lhs.getPage().getAdID() != null || rhs.getPage().getAdID() != null);

            // Operations in different orientations are split by orientation first, and the lhs
            // runs first only when it matches the current orientation.
            if (lhs.getOrientation() != rhs.getOrientation() && !pagesCanBeMerged) {
                if (lhs.getOrientation() == mCurrentOrientation) {
                    return -1;
                }
                return 1;
            }

            // For the same page in a mergeable pair, the landscape operation runs first.
            if (pagesCanBeMerged && lhs.getPageIndex() == rhs.getPageIndex()) {
                if (lhs.getOrientation() == rhs.getOrientation()) {
                    return 0;
                }
                if (lhs.getOrientation() == Orientation.LANDSCAPE) {
                    return -1;
                }
                return 1;
            }

            final int distance0 = finalPageFunction.function(lhs.getPageIndex());
            final int distance1 = finalPageFunction.function(rhs.getPageIndex());

            // compare returns x - y, whose sign gives the order.
            int result = RuleEngine.compare(distance0, distance1);

            final boolean isViewModePage = mViewMode == ViewMode.PAGES;
            // In PAGES mode, when one page is visible and the other is adjacent to it (keys 0 and
            // 1), intra-page priority decides instead of distance. Example: visible page 3 with
            // operations on pages 3 and 4.
            final boolean firstPageLoaded = lhs.getPageIndex() != rhs.getPageIndex()
                    && Math.abs(distance0 - distance1) == 1 && (distance0 == 0 || distance1 == 0);
            if (result == 0 || (isViewModePage && firstPageLoaded)) {
                result = RuleEngine.compare(lhs.getIntraPagePriority(), rhs.getIntraPagePriority());
            }

            return result;
        });
    }

    /**
     * Orders an issue that is not being read by distance from page 0, which for non-negative
     * indices is ascending page order.
     */
    private void reprioritizeOperationsForProcessingOrPreparingIssue(final String issueID) {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        final ArrayList<Operation> operations = mOperationPriorityQueues.get(issueID);
        if (operations == null || operations.size() == 0) {
            return;
        }

        final int firstPageIndex = 0;
        final Function<Integer> pageIndexToInt = new Function<Integer>() {
            @Override
            public Integer function(Integer input) {
                if (input == firstPageIndex) {
                    return 0;
                }
                return Math.abs(firstPageIndex - input);
            }
        };

        Collections.sort(operations, (lhs, rhs) -> {
            final int distance0 = pageIndexToInt.function(lhs.getPageIndex());
            final int distance1 = pageIndexToInt.function(rhs.getPageIndex());
            return RuleEngine.compare(distance0, distance1);
        });
    }

    /**
     * Starts at most one operation per call and does nothing while every slot is busy.
     */
    private void startNextOperation() {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        if (mExecutingOperations.size() >= mMaxConcurrentOperations) {
            return;
        }

        // While an issue is being read, only its queue is served; otherwise issues are tried in
        // ranking order, so an issue outside mIssueIDPriorityList is never started from here.
        if (mCurrentlyReadingIssueID != null) {
            startNextOperationForIssue(mCurrentlyReadingIssueID);
        } else {
            for (final String issueID : mIssueIDPriorityList) {
                if (startNextOperationForIssue(issueID)) {
                    break;
                }
            }
        }
    }

    private boolean startNextOperationForIssue(final String issueID) {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        ArrayList<Operation> queue = mOperationPriorityQueues.get(issueID);
        if (queue == null || queue.size() == 0) {
            return false;
        }

        // Skip cancelled operations until one is started or the queue runs out
        boolean operationStarted = false;
        final int executingBefore = mExecutingOperations.size();
        // Ends when an operation starts or the queue is empty, because tryStartingNextOperation
        // returns false only after dropping a cancelled head.
        while (!operationStarted) {
            operationStarted = tryStartingNextOperation(issueID);
        }

        // The result is taken from the executing count, because the loop also stops with true on
        // an empty queue.
        return mExecutingOperations.size() > executingBefore;
    }

    /**
     * Returns true when an operation started or there is nothing left to try, and false only after
     * discarding a cancelled head so the caller tries again.
     */
    private boolean tryStartingNextOperation(final String issueID) {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        ArrayList<Operation> queue = mOperationPriorityQueues.get(issueID);
        if (queue == null || queue.size() == 0) {
            return true;
        }

        final Operation operation = queue.get(0);
        queue.remove(0);

        if (operation.isCancelled()) {
            return false;
        }

        mExecutingOperations.add(operation);

        // An emptied queue is dropped from the map; addOperationInternal creates a new one when
        // needed.
        if (queue.size() == 0) {
            mOperationPriorityQueues.remove(issueID);
        }

        startOperation(operation);

        return true;
    }

    private static int compare(int x, int y) {
        return x - y;
    }

    /**
     * Runs the operation on the background thread; an exception is logged rather than propagated,
     * so the completion step below still runs.
     */
    private void startOperation(final Operation operation) {
        mOperationsBackgroundQueue.post(() -> {
            try {
                if (!operation.isCancelled()) {
                    operation.run();
                }
            } catch (final Exception e) {
                Log.error("Operation failed", e);
            }

            // Bookkeeping goes back to the internal thread, the only thread that touches
            // mExecutingOperations and the queues.
            mInternalQueue.post(() -> {
                mExecutingOperations.remove(operation);
                startNextOperation();
            });
        });
    }

    /**
     * Duplicates are not checked, so adding the same listener twice notifies it twice.
     */
    public void addRenderingLifecycleListener(
            final IssueRenderingLifecycleListener listener) {
        Assertions.assertMainThread();

        mRenderingLifecycleListeners.add(new WeakReference<IssueRenderingLifecycleListener>(listener));
    }

    /**
     * Removes only the first reference that points to this listener.
     */
    public void removeRenderingLifecycleListener(
            final IssueRenderingLifecycleListener listener) {
        Assertions.assertMainThread();

        WeakReference<IssueRenderingLifecycleListener> listenerWeakReference = null;
        for (final WeakReference<IssueRenderingLifecycleListener> listenerRef : mRenderingLifecycleListeners) {
            if (listener == listenerRef.get()) {
                listenerWeakReference = listenerRef;
                break;
            }
        }

        if (listenerWeakReference != null) {
            listenerWeakReference.clear();
            mRenderingLifecycleListeners.remove(listenerWeakReference);
        }
    }

    public void setVisiblePages(final int[] visiblePages) {
        // The array is copied on the caller's thread, so later changes by the caller do not affect
        // the sort.
        final int[] pages = visiblePages.clone();
        mInternalQueue.post(() -> {
            // Visible pages only make sense once an issue is being read, so
            // setCurrentlyReadingIssue must be called before this.
            Assertions.assertTrue(null != mCurrentlyReadingIssueID);

            StringBuilder sb = new StringBuilder();
            sb.append("[ ");
            for (int i = 0; i < pages.length; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(pages[i]);
            }
            sb.append(" ]");

            Log.info("setVisiblePages '" + sb.toString() + "'.");

            mVisiblePages = pages;

            // This only re-sorts the queue; the new order is used the next time an operation
            // starts.
            reprioritizeOperationsForCurrentlyReadingIssue();
        });
    }

    public void addOperation(final Operation operation) {
        mInternalQueue.post(() -> addOperationInternal(operation));
    }

    public void downloadBegan(final String issueID) {
        mInternalQueue.post(() -> {
            Log.info("issueID '" + issueID + "'.");

            // Removing before adding moves a repeated ID to the end instead of listing it twice.
            mDownloadingIssues.remove(issueID);
            mDownloadingIssues.add(issueID);
            reprioritizeIssues();
        });
    }

    public void downloadDidEnd(final String issueID) {
        mInternalQueue.post(() -> {
            Log.info("issueID '" + issueID + "'.");

            mDownloadingIssues.remove(issueID);
            // Queued work for a finished download is cancelled unless that issue is being read.
            if (mCurrentlyReadingIssueID == null
                    || !mCurrentlyReadingIssueID.equals(issueID)) {
                removeIssue(issueID);
            }
            reprioritizeIssues();
            startNextOperation();
        });
    }

    /**
     * Moves the issue down within the ranking, behind downloads whose mandatory pages are still
     * pending.
     */
    public void mandatoryPagesProcessed(final String issueID) {
        mInternalQueue.post(() -> {
            Log.info("issueID '" + issueID + "'.");

            mIssuesWithMandatoryPagesProcessed.add(issueID);
            reprioritizeIssues();
        });
    }

    /**
     * Notifies listeners directly without changing the ranking, so no matching end notification
     * follows from this call.
     */
    public void processingBegan(final String issueID) {
        mMainThreadHandler.post(() -> notifyLifecycleListenersRenderingContextDidBeginForIssue(issueID));
    }

    public void setCurrentOrientation(final Orientation orientation) {
        mInternalQueue.post(() -> {
            Log.info("orientation '" + orientation + "'.");

            // An unchanged orientation skips the re-sort.
            if (mCurrentOrientation == orientation) {
                return;
            }

            mCurrentOrientation = orientation;
            reprioritizeOperationsForCurrentlyReadingIssue();
        });
    }

    public void setCurrentlyReadingIssue(final String issueID) {
        mInternalQueue.post(() -> {
            Log.info("issueID '" + issueID + "'.");

            // A reading issue is marked as processed and given an empty queue, so its operations
            // are grouped there before any are added.
            if (issueID != null) {
                mIssuesWithMandatoryPagesProcessed.add(issueID);
                final ArrayList<Operation> operations = mOperationPriorityQueues.get(issueID);
                if (operations == null) {
                    final ArrayList<Operation> queue = new ArrayList<Operation>();
                    mOperationPriorityQueues.put(issueID, queue);
                }
            } else if (mCurrentlyReadingIssueID != null
                    && !mDownloadingIssues.contains(mCurrentlyReadingIssueID)) {
                // When reading stops, the previous issue's queued work is cancelled unless it is
                // still downloading; switching straight to another issue keeps the old queue.
                removeIssue(mCurrentlyReadingIssueID);
            }

            mCurrentlyReadingIssueID = issueID;
            reprioritizeIssues();
            reprioritizeOperationsForCurrentlyReadingIssue();
            startNextOperation();
        });
    }

    /**
     * Set on the caller's thread without a post and without re-sorting; the comparator reads it
     * the next time a queue is sorted.
     */
    public void setViewMode(final ViewMode mode) {
        mViewMode = mode;
    }
}
