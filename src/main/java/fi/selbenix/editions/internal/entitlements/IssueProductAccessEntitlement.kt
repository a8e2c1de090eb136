/*
 * Records which issue dates one product tag grants: a null range list means every issue; otherwise
 * a date is covered when it lies inside any inclusive start-end pair, and a null date is never
 * covered.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.Log

import java.util.Date

data class IssueProductAccessEntitlement(
    val productTag: String,
    val ranges: List<List<Date>>?,
) {
    val hasAccessToAllIssues: Boolean
        get() = ranges == null
    
    fun rangesCoverDate(date: Date?): Boolean {
        if (hasAccessToAllIssues) return true
        if (date == null) {
            Log.warn { "Date is null" }
            return false
        }
        val ranges = ranges ?: return false
        
        return ranges.any { issueRange ->
            val start = issueRange[0]
            val end = issueRange[1]
            start.time <= date.time && end.time >= date.time
        }
    }
}
