/*
 * Reports which app an article was shared to. When a broadcast arrives, each extra holding a
 * ComponentName is turned into an application label through the package manager. That label is
 * reported together with the article stored in the companion's currentArticle. That field is
 * static and shared, so it must be set before the broadcast arrives for the report to carry an
 * article.
 */
package fi.selbenix.maggio.library.news.analytics

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.event.UIEventHelperKt
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle

class ArticleShareIntentReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) {
            return
        }
        if (context == null) {
            return
        }
        // Every extra is checked. Only ComponentName values lead to an onArticleShared report.
        for (key in intent.extras?.keySet().orEmpty()) {
            // A failure for one extra, such as a package the label lookup cannot find, is
            // swallowed so the remaining extras are still checked.
            try {
                val obj = intent.extras?.get(key)
                val target = if (obj is ComponentName) obj else null
                val packageManager = context.packageManager
                if (target != null) {
                    val applicationLabel = packageManager.getApplicationLabel(
                        AndroidVersionUtils.applicationInfo(context, PackageManager.GET_META_DATA, target.packageName),
                    )
                    UIEventHelperKt.onArticleShared(applicationLabel.toString(), currentArticle)
                    // The article is cleared after the first report, so a later ComponentName
                    // extra reports a null article.
                    currentArticle = null
                }
            } catch (ignored: Exception) {
            }
        }
    }

    companion object {

        var currentArticle: NewsArticleFeedArticle? = null
    }
}
