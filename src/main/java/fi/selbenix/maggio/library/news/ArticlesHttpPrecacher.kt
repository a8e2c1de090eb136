/*
 * Fetches article content ahead of display. Each list emitted by the articles observable queues
 * one background task per article on the network/CPU executor pool. Each task fetches the full
 * article, then its assets and its gallery photos, through newsNetworking.
 */
package fi.selbenix.maggio.library.news

import android.content.Context

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.news.model.NewsAsset
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.rxjava.disposables.CompositeDisposable

import java.util.concurrent.Executor

internal class ArticlesHttpPrecacher(
    private val context: Context,
    private val newsNetworking: NewsNetworking,
    articles: fi.selbenix.rxjava.Observable<List<NewsArticle>>,
) {
    private val disposeBag: CompositeDisposable = CompositeDisposable()
    private val backgroundExecutor: Executor = ExecutorPool.getNetworkCpuPool()

    /**
     * Null assets do nothing; otherwise each asset is requested by its local name.
     */
    private fun precacheArticleAssets(article: NewsArticleFeedArticle, assets: List<NewsAsset>?) {
        if (assets == null) {
            return
        }
        for (asset in assets) {
            newsNetworking.fetchArticleAsset(article, asset.localName)
        }
    }

    private fun precacheArticlePhotos(article: NewsArticleFeedArticle, galleries: List<List<NewsPhoto>>?) {
        if (galleries == null) {
            return
        }

        // Photos without a local name are skipped entirely, including the image URL fetch.
        for (photo in galleries.flatten()) {
            val localName = photo.localName ?: continue
            // Photos the HTML needs are also fetched as article assets; every photo that has a
            // local name gets its gallery image URL fetched.
            if (photo.requiredByHtml) {
                newsNetworking.fetchArticleAsset(article, localName)
            }
            newsNetworking.fetchPhoto(imageUrlForPhotoGallery(context, photo))
        }
    }

    private fun precacheArticles(articles: List<NewsArticle>) {
        for (article in articles) {
            // One task per article, so a slow article does not hold back the others; if
            // fetchArticle returns null, that task stops.
            backgroundExecutor.execute {
                val fullArticle = newsNetworking.fetchArticle(article) ?: return@execute

                precacheArticleAssets(fullArticle, fullArticle.assets)
                precacheArticlePhotos(fullArticle, fullArticle.photoGalleries)
            }
        }
    }

    /**
     * The subscription starts at construction, so the first emitted list is fetched right away.
     */
    init {
        articles.subscribeBy { feedArticles ->
            precacheArticles(feedArticles)
        }.disposeIn(disposeBag)
    }
}
