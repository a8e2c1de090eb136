/*
 * Builds two Picasso instances and publishes them, along with the general instance's memory cache,
 * through SingleSubjects. Callers subscribe to picasso, photoGalleryPicasso or lruCache and get
 * the value once configure has finished; anyone who subscribes earlier simply waits for it.
 * configure first creates both Cronet-backed downloaders on the IO scheduler. It then switches to
 * the UI scheduler to build the caches and Picasso objects and emit them.
 */
package fi.selbenix.maggio.library.util

import android.content.Context

import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso

import fi.selbenix.common.PicassoCronetDownloader
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.SingleSubject

import org.chromium.net.CronetEngine

/** This holder is for two Picasso objects: one for general use and one
 * for photos in the gallery.
 *
 * The gallery uses a Picasso instance with a 15 MB memory cache.
 */
object PicassoHolder {
    /**
     * Each subject emits a single value, so getters return the same Single before and after
     * configuration.
     */
    private val _picasso = SingleSubject.create<Picasso>()
    private val _photoGalleryPicasso = SingleSubject.create<Picasso>()
    private val _lruCache = SingleSubject.create<LruCache>()

    val picasso: Single<Picasso>
        @Synchronized get() = _picasso

    val photoGalleryPicasso: Single<Picasso>
        @Synchronized get() = _photoGalleryPicasso

    val lruCache: Single<LruCache>
        @Synchronized get() = _lruCache

    fun configure(context: Context, photoGalleryCronetEngine: CronetEngine) {
        val networkStateProvider = NetworkStateProvider(context)
        // The general downloader is created from the context and network state provider, while the
        // gallery downloader uses the supplied CronetEngine.
        Single.fromCallable {
            PicassoCronetDownloader.create(context, networkStateProvider) to
                    PicassoCronetDownloader.create(networkStateProvider, photoGalleryCronetEngine)
        }.subscribeOn(Schedulers.io())
                .observeOn(UiScheduler.scheduler)
                .map { (picassoDownloader, galleryDownloader) ->
                    val lruCache = LruCache(50 * 1024 * 1024)
                    // The cache is published before the Picasso objects are built, so lruCache
                    // subscribers are served slightly ahead of picasso ones.
                    _lruCache.onSuccess(lruCache)
                    val picasso = Picasso.Builder(context)
                            .downloader(picassoDownloader)
                            .memoryCache(lruCache)
                            .build()
                    // The gallery instance gets its own 15,728,640-byte cache, separate from the
                    // 52,428,800-byte general cache, so gallery photos do not evict general
                    // images.
                    val photoGalleryPicasso = Picasso.Builder(context)
                            .downloader(galleryDownloader)
                            .memoryCache(LruCache(15 * 1024 * 1024))
                            .build()
                    // The pair is destructured in subscribeBy, which completes both Picasso
                    // subjects one after the other.
                    picasso to photoGalleryPicasso
                }.subscribeBy { (picasso, photoPicasso) ->
                    _picasso.onSuccess(picasso)
                    _photoGalleryPicasso.onSuccess(photoPicasso)
                }
    }
}
