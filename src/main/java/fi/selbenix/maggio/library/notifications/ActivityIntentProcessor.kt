/*
 * Routes an activity's launch intent to the first opener that recognises it and reports
 * notification taps to analytics. Openers are tried in a fixed order: article, issue bookmark,
 * tab, section URL, external URL, and finally the notifications manager. Each of them is optional,
 * and a null one is skipped. Only the first matching branch runs.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Intent
import android.os.Build
import fi.selbenix.maggio.library.analytics.PushArticleTapInfo
import fi.selbenix.maggio.library.analytics.userDidTapAPushNotification
import fi.selbenix.maggio.library.ui.IntentSource

class ActivityIntentProcessor(
    private val notificationsManager: NotificationsManager?,
    private val intentArticleOpener: IntentArticleOpener?,
    private val intentIssueBookmarkOpener: IntentIssueBookmarkOpener?,
    private val intentUrlOpener: IntentUrlOpener?,
    private val intentTabOpener: IntentTabOpener?,
    private val sectionFrontUrlOpener: IntentSectionUrlOpener?
) {

    fun checkForOpenData(intent: Intent) {
        // From Tiramisu on, the typed getSerializableExtra is used. Older versions use the untyped
        // call with a safe cast, so a missing or foreign value becomes null.
        val intentSource = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra("intent-source", IntentSource::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra("intent-source") as? IntentSource
        }

        if (intentArticleOpener?.checkArticleFromIntent(intent) == true) {
            // The tap is reported from the callback because only then is it known whether the
            // article was found.
            intentArticleOpener.openArticleFromIntent(intent) { wasFound ->
                val articleId = intentArticleOpener.getPublisherItemIdFromIntent(intent) ?: "unknownId"
                // Taps are reported only when the intent was tagged as coming from a notification.
                // For example, an article link opened from anywhere else reports nothing.
                if (intentSource == IntentSource.NOTIFICATION) {
                    userDidTapAPushNotification(
                        PushArticleTapInfo(articleId, wasFound)
                    )
                }
            }
        } else if (intentIssueBookmarkOpener?.checkIssueBookmarkFromIntent(intent) == true) {
            intentIssueBookmarkOpener.openIssueFromIntent(intent)
            if (intentSource == IntentSource.NOTIFICATION) {
                userDidTapAPushNotification(null)
            }
        } else if (intentTabOpener?.checkTabIdFromIntent(intent) == true) {
            intentTabOpener.openTabFromIntent(intent)
            if (intentSource == IntentSource.NOTIFICATION) {
                userDidTapAPushNotification(null)
            }
        } else if (sectionFrontUrlOpener?.checkSectionUrlFromIntent(intent) == true) {
            sectionFrontUrlOpener.openSectionUrlFromIntent(intent)
            if (intentSource == IntentSource.NOTIFICATION) {
                userDidTapAPushNotification(null)
            }
        } else if (intentUrlOpener?.intentContainsExternalUrl(intent) == true) {
            intentUrlOpener.openExternalUrlFromIntent(intent)
            if (intentSource == IntentSource.NOTIFICATION) {
                userDidTapAPushNotification(null)
            }
        } else if (notificationsManager != null) {
            // An intent with no extras ends processing here.
            val bundle = intent.extras ?: return
            notificationsManager.processMessage(bundle)
            // This branch does not check intentSource. The manager decides from the bundle whether
            // a notification was opened.
            val didOpenNotification = notificationsManager.checkNotificationFromBundle(bundle)
            if (didOpenNotification) {
                userDidTapAPushNotification(null)
            }
        }
    }
}
