/*
 * Opens a news article named by an Intent's "publisher_item_id" string extra.
 * checkArticleFromIntent and getPublisherItemIdFromIntent only read that extra.
 * openArticleFromIntent also maps the "intent-source" extra to a page-view navigation source and
 * delegates to NewsArticleOpener. It shows a toast on failure and reports the result through
 * completion.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.ui.IntentSource

class IntentArticleOpener(
        private val context: Context,
        private val newsArticleOpener: NewsArticleOpener) {

    fun checkArticleFromIntent(intent: Intent): Boolean {
        return getPublisherItemIdFromIntent(intent) != null
    }

    fun getPublisherItemIdFromIntent(intent: Intent): String? {
        return getPublisherItemIdFromIntentExtra(intent.extras)
    }

    fun openArticleFromIntent(intent: Intent, completion: (Boolean) -> Unit) {
        // Missing extras or a missing id report false at once, with no toast and no open attempt.
        val intentExtra = intent.extras ?: run {
            completion(false)
            return
        }

        val publisherItemId = getPublisherItemIdFromIntentExtra(intentExtra) ?: run {
            completion(false)
            return
        }

        // A missing or non-IntentSource "intent-source" value counts as a push notification. Only
        // UNIVERSAL_LINK maps to a different source.
        val intentSource = when (intentExtra["intent-source"] as? IntentSource) {
            null, IntentSource.NOTIFICATION -> PageViewEventListener.PageViewEventNavigationSource.PUSH_NOTIFICATION
            IntentSource.UNIVERSAL_LINK -> PageViewEventListener.PageViewEventNavigationSource.UNIVERSAL_LINK
        }

        newsArticleOpener.openArticleId(
                publisherItemId,
                null,
                intentSource,
                false,
                true,
        ) { success ->
            if (!success)
                // The toast appears only on failure, and completion is called with the same flag
                // in either case.
                Toast.makeText(context, "Unable to download article", Toast.LENGTH_SHORT).show()
            completion(success)
        }
    }

    private fun getPublisherItemIdFromIntentExtra(intentExtra: Bundle?): String? {
        return intentExtra?.getString("publisher_item_id")
    }
}
