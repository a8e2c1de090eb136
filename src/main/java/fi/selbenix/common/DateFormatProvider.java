/*
 * Holds three shared SimpleDateFormat instances for ISO-style timestamps and exposes parse and
 * format helpers around them. SimpleDateFormat keeps mutable state, so every method is
 * synchronized on INSTANCE and no two threads ever use a formatter at the same time.
 */
package fi.selbenix.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import kotlin.text.StringsKt;

public final class DateFormatProvider {
    public static final DateFormatProvider INSTANCE = new DateFormatProvider();
    private static final SimpleDateFormat gmtDateFormat;
    private static final SimpleDateFormat timeZoneDateFormat;
    private static final SimpleDateFormat timestampFormatRFC3339;

    private DateFormatProvider() {
    }

    public final synchronized Date parseWithTimeZone(String dateString) throws ParseException {
        SimpleDateFormat simpleDateFormat = timeZoneDateFormat;
        // Null input yields null rather than a ParseException; parseWithoutTimeZone does the same
        // for blank strings.
        if (dateString == null) {
            return null;
        }
        return simpleDateFormat.parse(dateString);
    }

    public final synchronized Date parseWithoutTimeZone(String dateString) throws ParseException {
        if (StringsKt.isBlank(dateString)) {
            return null;
        }
        // The trailing Z is a quoted literal, not a zone field, so the fields are read as GMT
        // through the zone set in the static block.
        return gmtDateFormat.parse(dateString);
    }

    public final synchronized String formatRFC3339(Date date) {
        return timestampFormatRFC3339.format(Long.valueOf(date.getTime()));
    }

    public final synchronized Date parseRFC3339(String dateString) throws ParseException {
        // The pattern requires the three-digit milliseconds part; a string without it throws
        // ParseException.
        return timestampFormatRFC3339.parse(dateString);
    }

    static {
        Locale locale = Locale.US;
        timeZoneDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", locale);
        gmtDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", locale);
        timestampFormatRFC3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", locale);
        gmtDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        timestampFormatRFC3339.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
}
