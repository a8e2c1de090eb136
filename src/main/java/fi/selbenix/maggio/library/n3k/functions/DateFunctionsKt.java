/*
 * Compares dates by the calendar fields of Calendar.getInstance. isToday and isSameYear compare
 * the given date with the current time read at the moment of the call. areSameDay requires year,
 * month and day of month to match, while areSameYear compares only the year.
 */
package fi.selbenix.maggio.library.n3k.functions;

import java.util.Calendar;
import java.util.Date;

public final class DateFunctionsKt {
    public static final boolean isToday(Date date) {
        Date now = Calendar.getInstance().getTime();
        return areSameDay(date, now);
    }

    public static final boolean isSameYear(Date date) {
        Date now = Calendar.getInstance().getTime();
        return areSameYear(date, now);
    }

    /**
     * The fields are read in the default time zone, so the result can differ across zones.
     */
    public static final boolean areSameDay(Date first, Date second) {
        Calendar calendar = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar.setTime(first);
        calendar2.setTime(second);
        // The year is compared too, because month and day alone would match the same date in any
        // year.
        return calendar.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) && calendar.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH) && calendar.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH);
    }

    public static final boolean areSameYear(Date first, Date second) {
        Calendar calendar = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar.setTime(first);
        calendar2.setTime(second);
        return calendar.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR);
    }
}
