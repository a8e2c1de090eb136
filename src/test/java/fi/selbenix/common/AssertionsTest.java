/*
 * Checks that a failed assertion calls the registered callback and logs an error under the
 * caller's tag instead of throwing.
 */
package fi.selbenix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AssertionsTest {
    @Test
    public void failedAssertionIsReportedNotThrown() {
        boolean[] reported = {false};
        // The callback is a Kotlin function returning Unit, so the lambda must return
        // Unit.INSTANCE.
        Assertions.setAssertionCallback(() -> {
            reported[0] = true;
            return kotlin.Unit.INSTANCE;
        });
        Assertions.assertTrue(true);
        assertFalse(reported[0]);
        // Robolectric runs the test on the main thread, so this check fails.
        Assertions.assertNotMainThread();
        assertTrue(reported[0]);
        assertEquals(android.util.Log.ERROR, ShadowLog.getLogsForTag("AssertionsTest").get(0).type);
    }
}
