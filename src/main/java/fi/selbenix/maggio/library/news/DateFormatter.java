/*
 * Chooses among three date patterns taken from the current LocaleContext (today, this year and
 * date only) and formats a Date with the one that fits it. The patterns and locale are read once
 * in the constructor. Each time a date is formatted, the helper checks compare it against the
 * current time in the default time zone.
 */
package fi.selbenix.maggio.library.news;

import kotlin.jvm.internal.Intrinsics;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.standalone.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;


public final class DateFormatter {
    private final LocaleContext localeContext;
    private final DateFormat thisYearDateFormat;
    private final DateFormat dateOnlyFormat;
    private final DateFormat todayDateFormat;

    public DateFormatter(boolean use24HourFormat) {
        LocaleContext localeContext = LocaleContextHolder.INSTANCE.getLocaleContext();
        Intrinsics.checkNotNullExpressionValue(localeContext, "INSTANCE.localeContext");
        this.localeContext = localeContext;
        // The 24-hour flag affects only the today pattern; the other two patterns are the same for
        // both settings.
        String todayPattern = use24HourFormat ? localeContext.getString(R.string.ui_date_format_today_24h) : localeContext.getString(R.string.ui_date_format_today_12h);
        String thisYearPattern = localeContext.getString(R.string.ui_date_format_this_year);
        String dateOnlyPattern = localeContext.getString(R.string.ui_date_format_date_only);
        Locale locale = localeContext.getLocale();
        this.todayDateFormat = new SimpleDateFormat(todayPattern, locale);
        this.thisYearDateFormat = new SimpleDateFormat(thisYearPattern, locale);
        this.dateOnlyFormat = new SimpleDateFormat(dateOnlyPattern, locale);
    }

    /**
     * Midnight timestamps skip the today check. A midnight time from today gets the this-year
     * pattern, 14:30 today gets the today pattern, and 14:30 in an earlier year gets the date-only
     * pattern.
     */
    private final DateFormat dateFormat(Date date) {
        if (isDateOnly(date)) {
            if (isThisYear(date)) {
                return this.thisYearDateFormat;
            }
            return this.dateOnlyFormat;
        } else if (isToday(date)) {
            return this.todayDateFormat;
        } else {
            if (isThisYear(date)) {
                return this.thisYearDateFormat;
            }
            return this.dateOnlyFormat;
        }
    }

    // A date counts as date-only when its time of day is exactly midnight.
    private final boolean isDateOnly(Date date) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);
        // Milliseconds are not checked.
        return instance.get(Calendar.HOUR_OF_DAY) == 0 && instance.get(Calendar.MINUTE) == 0 && instance.get(Calendar.SECOND) == 0;
    }

    private final boolean isThisYear(Date date) {
        Calendar instance = Calendar.getInstance();
        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTime(date);
        return instance.get(Calendar.YEAR) == dateCalendar.get(Calendar.YEAR);
    }

    private final boolean isToday(Date date) {
        Calendar instance = Calendar.getInstance();
        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTime(date);
        // All three fields must match; comparing only day and month would treat the same date in
        // another year as today.
        return instance.get(Calendar.DAY_OF_MONTH) == dateCalendar.get(Calendar.DAY_OF_MONTH) && instance.get(Calendar.MONTH) == dateCalendar.get(Calendar.MONTH) && instance.get(Calendar.YEAR) == dateCalendar.get(Calendar.YEAR);
    }

    /**
     * A null date yields null; any other date is formatted by the chosen format instance, which
     * this object keeps and reuses across calls.
     */
    public final String getFormattedDate(Date date) {
        if (date == null) {
            return null;
        }
        return dateFormat(date).format(date);
    }
}
