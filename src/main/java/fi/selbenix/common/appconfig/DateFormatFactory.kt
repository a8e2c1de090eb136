package fi.selbenix.common.appconfig

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * The date formats found in the JSON the app reads. Each call makes a new format, since
 * SimpleDateFormat is not thread-safe.
 */
object DateFormatFactory {
    /**
     * For example 2020-01-02T03:04:05+02:00 or 2020-01-02T03:04:05Z.
     */
    fun booksJsonDateFormat(): DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)

    /**
     * For example 2020-01-02T03:04:05.678+02:00.
     */
    fun readingListDateFormat(): DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)

    /**
     * For example 2020-01-02T03:04:05.678Z, read as UTC.
     */
    fun millisecondsWithZDateFormat(): DateFormat = utc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

    /**
     * For example 2020-01-02T03:04:05Z, read as UTC.
     */
    fun readingListFallbackDateFormat(): DateFormat = utc("yyyy-MM-dd'T'HH:mm:ss'Z'")

    /**
     * Only the patterns with a literal 'Z' get UTC. That literal carries no zone, so they would
     * otherwise be read in the device's zone. The XXX patterns read the offset from the text.
     */
    private fun utc(pattern: String): DateFormat =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
}
