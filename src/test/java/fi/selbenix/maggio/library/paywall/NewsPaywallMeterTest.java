/*
 * Builds a meter that allows 2 free articles per month, stores its use in shared preferences,
 * reads the time from the mutable now field, and uses a timer scheduler that only records the
 * dates it is asked for. Tests move time forward by assigning now, then check counts, access and
 * the scheduled reset.
 */
package fi.selbenix.maggio.library.paywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fi.selbenix.maggio.library.util.PluralFormatString;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class NewsPaywallMeterTest {
    /**
     * GregorianCalendar months are zero-based, so month index 4 is the fifth month.
     */
    private Date now = new GregorianCalendar(2024, 4, 20, 12, 0).getTime();
    private final List<Date> timers = new ArrayList<>();

    private NewsPaywallMeter meter() {
        NewsPaywallMeterConfig config = new NewsPaywallMeterConfig(2, "month",
                new MeterDisplayConfig(new PluralFormatString(null, "%d article left", "%d articles left"), null),
                null, null, null);
        // The timer callback is never invoked, so a reset happens only when a later call reads the
        // new value of now.
        return new NewsPaywallMeter(config, new SharedPreferencesMeterDataStore(RuntimeEnvironment.getApplication()),
                () -> now, (date, callback) -> {
                    timers.add(date);
                    return Unit.INSTANCE;
                });
    }

    @Test
    public void countsFreeArticlesUpToTheAllowance() {
        NewsPaywallMeter meter = meter();
        meter.useFreeArticle("a");
        assertTrue(meter.hasAccessTo("a"));
        // An allowance of 2 minus 1 used leaves 1, which picks the singular form.
        assertEquals("1 article left", meter.getRemainingFreeArticlesStateText());

        meter.useFreeArticle("b");
        // The third use goes over the allowance, so c gets no access while a count of 2 is kept.
        meter.useFreeArticle("c");
        assertTrue(meter.getAreAllFreeArticlesUsed());
        assertFalse(meter.hasAccessTo("c"));
        // A new meter reads the same stored use.
        assertEquals(2, meter().numberOfUsedFreeArticles());
    }

    @Test
    public void startsAgainInTheNextMonth() {
        NewsPaywallMeter meter = meter();
        meter.useFreeArticle("a");
        // The reset timer is set for midnight local time on the first day of the next month,
        // compared in whole seconds.
        assertEquals(new GregorianCalendar(2024, 5, 1).getTime().getTime() / 1000, timers.get(0).getTime() / 1000);

        now = new GregorianCalendar(2024, 5, 1, 8, 0).getTime();
        // Once now is in the next month, access granted earlier is gone and the full allowance of
        // 2 is back.
        assertFalse(meter.hasAccessTo("a"));
        assertEquals(2, meter.numberOfRemainingFreeArticles());
    }
}
