package fi.selbenix.maggio.library.n3k.functions;

import java.util.Calendar;
import java.util.Date;

public final class DateFunctionsKt {
    /**
     * Compares against the current time in the default time zone and locale.
     */
    public static final boolean isToday(Date date) {
        Date now = Calendar.getInstance().getTime();
        return areSameDay(date, now);
    }

    public static final boolean isSameYear(Date date) {
        Date now = Calendar.getInstance().getTime();
        return areSameYear(date, now);
    }

    /**
     * Fields 1, 2 and 5 are Calendar.YEAR, MONTH and DAY_OF_MONTH, read in the default time zone,
     * so the result can differ across zones.
     */
    public static final boolean areSameDay(Date first, Date second) {
        Calendar calendar = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar.setTime(first);
        calendar2.setTime(second);
        return calendar.get(1) == calendar2.get(1) && calendar.get(2) == calendar2.get(2) && calendar.get(5) == calendar2.get(5);
    }

    public static final boolean areSameYear(Date first, Date second) {
        Calendar calendar = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar.setTime(first);
        calendar2.setTime(second);
        // Field 1 is Calendar.YEAR.
        return calendar.get(1) == calendar2.get(1);
    }
}
