/*
 * Parses and validates the push data for an issue bookmark notification: construction reads body,
 * guid and page, and any missing value makes check throw, which create logs and turns into null.
 */
package fi.selbenix.maggio.library.notifications

import fi.selbenix.common.Log
import fi.selbenix.common.notifications.PushNotificationDataHandlerDataKeyProvider

class NotificationIssueBookmarkDescription private constructor(data: Map<String, String?>) {

    val body: String?
    val issueGuid: String?
    val issuePage: String?

    companion object : PushNotificationDataHandlerDataKeyProvider {
        const val KEY_BODY = "body"
        const val KEY_ISSUE_GUID = "issue-guid"
        const val KEY_ISSUE_PAGE = "issue-page"
        const val KEY_TASK_ID = "task_id"

        override fun getDataKeys(): List<String> = listOf(
            KEY_BODY,
            KEY_ISSUE_GUID,
            KEY_ISSUE_PAGE,
            KEY_TASK_ID,
        )

        fun create(data: MutableMap<String, String>): NotificationIssueBookmarkDescription? =
            try {
                NotificationIssueBookmarkDescription(data)
            } catch (exception: Exception) {
                Log.error(exception)
                null
            }
    }

    init {
        this.body = data[KEY_BODY]
        this.issueGuid = data[KEY_ISSUE_GUID]
        this.issuePage = data[KEY_ISSUE_PAGE]

        check(this.body != null)
        check(this.issueGuid != null)
        check(this.issuePage != null)
    }

    /**
     * Example: guid "a" (hash 97) and page "1" (hash 49) give 97 xor 49 = 80; the same pair always
     * yields the same id.
     */
    fun getNotificationIdentifier() = (issueGuid.hashCode() xor issuePage.hashCode())
}
