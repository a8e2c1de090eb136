/*
 * Connects an article WebView's callbacks to the host screen. A FrameLayout custom view is added
 * to the overlay container with the fullscreen flag and full orientation support, and hiding it
 * undoes both. Link clicks go to the universal link opener with a loading indicator, and fall back
 * to opening the URL directly. Gallery URLs are resolved against the full article from httpServer
 * and emitted as events. Sign-in and swipe toggles are forwarded as event streams.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.widget.FrameLayout

import androidx.core.view.isVisible

import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.UIEventHelperKt
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.OrientationControlActivity
import fi.selbenix.maggio.library.util.IUniversalLinkOpener
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

internal class ArticleWebViewListener(
    val context: Context,
    val view: View,
    private val overlayContainer: ViewGroup?,
    val httpServer: NewsArticleHttpServerFullArticleProvider,
) : NewsPagerAdapter.WebViewListener {
    /**
     * Set together in onShowCustomView and cleared together in onHideCustomView;
     * videoViewContainer is the view that gets removed from overlayContainer on hide.
     */
    private var isDisplayingVideoInFullscreen: Boolean = false
    private var videoViewContainer: FrameLayout? = null

    private val openGalleryPublisher: PublishSubject<Triple<List<NewsPhoto>, Int, NewsArticleFeedArticle>> = PublishSubject.create()
    private val openSignInPublisher: PublishSubject<Unit> = PublishSubject.create()
    private val photoGalleryInterceptedPublisher: PublishSubject<NewsArticleFeedArticle> = PublishSubject.create()
    private val enableSwipingPublisher: PublishSubject<Boolean> = PublishSubject.create()

    /**
     * Read-only views of the subjects above, so outside code can subscribe while only this class
     * emits.
     */
    val enableSwipingObservable: Observable<Boolean> = enableSwipingPublisher
    val openGalleryObservable: Observable<Triple<List<NewsPhoto>, Int, NewsArticleFeedArticle>> = openGalleryPublisher
    val openSignInObservable: Observable<Unit> = openSignInPublisher
    val photoGalleryInterceptedObservable: Observable<NewsArticleFeedArticle> = photoGalleryInterceptedPublisher

    private fun photoGalleryFromUrl(url: String, article: NewsArticleFeedArticle): List<NewsPhoto>? {
        val galleries = article.photoGalleries ?: return null
        // Picks the first gallery with any photo matching url; null when the article has no
        // galleries or no photo matches.
        return galleries.firstOrNull { images -> images.any { it.matchesUrl(url) } }
    }

    override fun onHideCustomView() {
        // Only an OrientationControlActivity host can change fullscreen and orientation; for other
        // contexts the call does nothing.
        val context = (context as? OrientationControlActivity) ?: return

        context.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        overlayContainer?.removeView(videoViewContainer)

        isDisplayingVideoInFullscreen = false
        videoViewContainer = null
        context.setDefaultOrientationSupport()
    }

    override fun onLinkClicked(
        url: String,
        publisherId: String,
        articleId: String?,
    ) {
        UIEventHelperKt.onLinkClickedFromArticle(
            url,
            publisherId,
            articleId,
        )

        val universalLinkOpener = Provider.universalLinkOpener.value as IUniversalLinkOpener?
        val didOpenAsUniversal =
            universalLinkOpener
                ?.let {
                    // Loading indicator shown while the universal link attempt runs; the
                    // completion below hides it again.
                    val view = view.findViewById<View>(R.id.loadContentFromLinkIndicator)
                    view?.isVisible = true
                    // When the link was not handled as universal, the completion opens the URL
                    // directly and then hides the indicator.
                    return@let it.tryToOpenUniversalLink(url, completion = { didOpenAsUniversal ->
                        if (!didOpenAsUniversal) {
                            CommonIntentLauncher.openUrl(url, context)
                        }
                        this.view.findViewById<View>(R.id.loadContentFromLinkIndicator)?.isVisible = false
                    })
                }
                ?: run {
                    CommonIntentLauncher.openUrl(url, context)
                }

        if (didOpenAsUniversal == SelectionItemAction.NOT_HANDLED) {
            CommonIntentLauncher.openUrl(url, context)
        }
    }

    override fun onShowCustomView(
        view: View,
        callback: WebChromeClient.CustomViewCallback,
    ) {
        val context = (context as? OrientationControlActivity) ?: return

        // Only FrameLayout custom views are shown; other views leave the state unchanged.
        if (view is FrameLayout) {
            isDisplayingVideoInFullscreen = true

            videoViewContainer = view
            overlayContainer?.addView(view, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))

            context.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            context.enableFullOrientationSupport()
        }
    }

    override fun photoGalleryUrlIntercepted(
        url: String,
        publisherId: String,
        articleId: String?,
    ): Boolean {
        // Returns false without emitting anything when the full article is unavailable or no
        // gallery photo matches url.
        val article = httpServer.getFullArticle(publisherId, articleId) ?: return false
        val gallery = photoGalleryFromUrl(url, article) ?: return false
        // Never -1 here, because the gallery was chosen for having a matching photo; a match at
        // index 2 opens the gallery on its third photo.
        val initialPosition = gallery.indexOfFirst { it.matchesUrl(url) }

        // The intercepted event is emitted before the open-gallery event, so subscribers receive
        // them in that order.
        photoGalleryInterceptedPublisher.onNext(article)
        openGalleryPublisher.onNext(Triple(gallery, initialPosition, article))
        return true
    }

    override fun onOpenSignIn() {
        openSignInPublisher.onNext(Unit)
    }

    override fun onSetSwipingEnabled(enabled: Boolean) {
        enableSwipingPublisher.onNext(enabled)
    }
}
