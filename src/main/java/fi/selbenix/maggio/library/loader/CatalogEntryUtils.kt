package fi.selbenix.maggio.library.loader

import fi.selbenix.editions.internal.catalog.CatalogEntry
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object CatalogEntryUtils {
    /**
     * Keeps every issue of the other products, and an issue of the publish-date products only
     * when it is published on the calendar day of now in the given time zone.
     */
    fun filterIssuesByTagOrDate(
        issues: List<CatalogEntry>,
        publishDateProductTags: Array<String>,
        timeZone: String,
        now: Date,
    ): List<CatalogEntry> {
        // SimpleDateFormat is not thread-safe, so a new one is made for each call; Locale.ROOT
        // keeps the digits plain ASCII.
        val dayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply {
            // An unknown zone id falls back to GMT instead of failing.
            this.timeZone = TimeZone.getTimeZone(timeZone)
        }
        // Days are compared as yyyy-MM-dd text in the same zone, so 23:30 UTC on the 1st counts as
        // the 2nd in UTC+2.
        val today = dayFormat.format(now)
        return issues.filter { issue ->
            !publishDateProductTags.contains(issue.productTag) || dayFormat.format(issue.publishDate) == today
        }
    }
}
