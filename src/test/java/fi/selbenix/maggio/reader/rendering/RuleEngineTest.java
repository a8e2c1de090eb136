/*
 * Checks the order in which RuleEngine runs queued operations and that it cancels them when a
 * download ends. TestOperation built without a done latch blocks on the shared mRelease latch;
 * built with one, it records its page index, plus "L" for landscape, in mRun and counts the latch
 * down. A blocking operation is added first so the rest queue behind it, and releasing mRelease
 * lets the queue drain in the order the engine chooses, which each test compares or checks.
 */
package fi.selbenix.maggio.reader.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RuleEngineTest {
    private final Issue mIssue = new Issue();
    /**
     * Synchronized because operations add to it on the engine's threads while the test thread
     * reads it.
     */
    private final List<String> mRun = Collections.synchronizedList(new ArrayList<>());
    /**
     * Shared by every blocking operation; one countDown frees them all.
     */
    private final CountDownLatch mRelease = new CountDownLatch(1);

    /**
     * Every operation reports the same Issue and the issue ID "issue", so rules the engine keys on
     * that ID apply to all of them.
     */
    private class TestOperation extends Operation {
        private final Page mPage = new Page();
        private final Orientation mOrientation;
        private final int mPriority;
        private final CountDownLatch mDone;

        TestOperation(int pageIndex, Orientation orientation, int priority, CountDownLatch done) {
            super(true);
            mPage.setIssue(mIssue);
            mPage.setIndexInIssue(pageIndex);
            mOrientation = orientation;
            mPriority = priority;
            mDone = done;
        }

        @Override
        public OperationResults doOperation() {
            if (mDone == null) {
                try {
                    // The timeout keeps a test that never releases the latch from hanging; its
                    // result is ignored.
                    mRelease.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            } else {
                // Entries read like "5" or "5L", the form the expected list below uses.
                mRun.add(getPageIndex() + (mOrientation == Orientation.LANDSCAPE ? "L" : ""));
                mDone.countDown();
            }
            return new OperationResults(new Object());
        }

        @Override
        public Issue getIssue() {
            return mIssue;
        }

        @Override
        public String getIssueID() {
            return "issue";
        }

        @Override
        public Orientation getOrientation() {
            return mOrientation;
        }

        @Override
        public Page getPage() {
            return mPage;
        }

        @Override
        public int getPageIndex() {
            return mPage.getIndexInIssue();
        }

        @Override
        public int getIntraPagePriority() {
            return mPriority;
        }
    }

    @Test
    public void readingIssueRunsVisiblePagesFirstThenNearestAndOtherOrientationLast() throws Exception {
        RuleEngine ruleEngine = new RuleEngine();
        ruleEngine.setCurrentlyReadingIssue("issue");
        ruleEngine.setViewMode(RuleEngine.ViewMode.PAGES);
        ruleEngine.setCurrentOrientation(Orientation.PORTRAIT);
        ruleEngine.setVisiblePages(new int[]{5});
        // Occupies the single operations slot while the rest are queued and sorted.
        ruleEngine.addOperation(new TestOperation(5, Orientation.PORTRAIT, 0, null));

        // Six operations follow; the blocking one is not counted.
        CountDownLatch done = new CountDownLatch(6);
        ruleEngine.addOperation(new TestOperation(0, Orientation.PORTRAIT, 0, done));
        ruleEngine.addOperation(new TestOperation(5, Orientation.LANDSCAPE, 0, done));
        ruleEngine.addOperation(new TestOperation(9, Orientation.PORTRAIT, 0, done));
        ruleEngine.addOperation(new TestOperation(5, Orientation.PORTRAIT, 1, done));
        ruleEngine.addOperation(new TestOperation(3, Orientation.PORTRAIT, 0, done));
        // Next to a visible page, intra-page priority beats the distance.
        ruleEngine.addOperation(new TestOperation(6, Orientation.PORTRAIT, -1, done));
        mRelease.countDown();

        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The visible page 5 ran second in portrait, behind neighbour 6 with priority -1; then
        // pages 3, 9 and 0 came in order of distance from it, and the landscape operation for page
        // 5 ran last, as it does not match the current portrait orientation.
        assertEquals(Arrays.asList("6", "5", "3", "9", "0", "5L"), mRun);
    }

    @Test
    public void downloadEndCancelsQueuedOperationsOfAnIssueNotBeingRead() throws Exception {
        RuleEngine ruleEngine = new RuleEngine();
        // The issue is marked as downloading but never set as the issue being read.
        ruleEngine.downloadBegan("issue");
        ruleEngine.addOperation(new TestOperation(0, Orientation.PORTRAIT, 0, null));
        CountDownLatch done = new CountDownLatch(1);
        TestOperation queued = new TestOperation(1, Orientation.PORTRAIT, 0, done);
        ruleEngine.addOperation(queued);
        // Ends the download while the second operation still waits behind the blocked one.
        ruleEngine.downloadDidEnd("issue");
        mRelease.countDown();

        // The queued operation must not run at all, even after the blocker is released.
        assertTrue(!done.await(500, TimeUnit.MILLISECONDS));
        assertTrue(queued.isCancelled());
    }
}
