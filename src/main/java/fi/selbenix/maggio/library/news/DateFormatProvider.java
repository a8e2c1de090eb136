/*
 * Caches one SimpleDateFormat per pattern string, built with Locale.US, in a static map shared by
 * all callers. Repeated requests for the same pattern return the same mutable instance. A change
 * one caller makes to it, such as its time zone, is seen by every other caller.
 */
package fi.selbenix.maggio.library.news;

import kotlin.jvm.internal.Intrinsics;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;


public final class DateFormatProvider {
    public static final DateFormatProvider INSTANCE = new DateFormatProvider();
    private static final Map<String, SimpleDateFormat> formatters = new LinkedHashMap();

    private DateFormatProvider() {
    }

    public final SimpleDateFormat dateFormat(String dateFormatString) {
        Intrinsics.checkNotNullParameter(dateFormatString, "dateFormatString");
        Map<String, SimpleDateFormat> map = formatters;
        SimpleDateFormat simpleDateFormat = map.get(dateFormatString);
        if (simpleDateFormat == null) {
            simpleDateFormat = new SimpleDateFormat(dateFormatString, Locale.US);
            map.put(dateFormatString, simpleDateFormat);
        }
        return simpleDateFormat;
    }
}
