/*
 * Checks that the log level filters messages, where a lower level keeps fewer of them, and that a
 * lazy message is never built when it is dropped.
 */
package fi.selbenix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    @After
    public void resetLevel() {
        // The level is static, so it is set back to 5 after each test; otherwise the changed level
        // would leak into other tests.
        Log.level = 5;
    }

    @Test
    public void dropsMessagesAboveTheLevelWithoutBuildingThem() {
        // At level 3 warn passes, while info and debug are dropped.
        Log.level = 3;
        Log.info("dropped");
        Log.debug(() -> {
            fail("lazy message built although dropped");
            return "";
        });
        Log.warn("kept");

        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("LogTest");
        assertEquals(1, items.size());
        assertEquals(android.util.Log.WARN, items.get(0).type);
        assertEquals("kept", items.get(0).msg);
    }
}
