/*
 * Opens the system share sheet for a news article, sending its title and share link as plain text.
 * The identifier-based entry point fetches the article first and passes it to the article-based
 * one, which reports the share-sheet event and, on API 22 and later, routes the chooser's callback
 * to ArticleShareIntentReceiver.
 */
package fi.selbenix.maggio.library.news

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.UIEventHelperKt
import fi.selbenix.maggio.library.news.analytics.ArticleShareIntentReceiver

/**
 * A failed fetch is only logged, so no share sheet opens in that case.
 */
fun share(articleId: NewsArticleIdentification, context: Context) {
    Provider.newsNetworking.last { newsNetworking ->
        newsNetworking.articleFeedArticle(articleId.publisherId, articleId.contentHash)
            .subscribeBy(
                { throwable ->
                    Log.warn("Failed to fetch article for $articleId: $throwable")
                },
                { article ->
                    shareWithArticleFeedArticle(article, context)
                }
            )
    }
}

fun shareWithArticleFeedArticle(
    article: NewsArticleFeedArticle,
    context: Context,
) {
    // Without a share link there is nothing to share.
    if (article.shareLinkUrl.isNullOrEmpty()) {
        return
    }

    val shareIntent = Intent(Intent.ACTION_SEND)
    shareIntent.type = "text/plain"
    // passing both title and article URL using "Intent.EXTRA_TEXT"
    shareIntent.putExtra(Intent.EXTRA_TEXT, "${article.title} ${article.shareLinkUrl}")

    UIEventHelperKt.onShareSheetOpen(article)

    // Chooser callbacks through an IntentSender need API 22, so older devices get a plain chooser
    // and no broadcast reaches the receiver.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
        // This is shared static state, and each share overwrites the article stored before it.
        ArticleShareIntentReceiver.currentArticle = article
        // Mutable, so that the chooser can fill in the chosen component for the receiver.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, ArticleShareIntentReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        )
        val intentSender = pendingIntent.intentSender
        // The chooser is given no title.
        context.startActivity(Intent.createChooser(shareIntent, null, intentSender))
    } else {
        context.startActivity(Intent.createChooser(shareIntent, null))
    }
}
