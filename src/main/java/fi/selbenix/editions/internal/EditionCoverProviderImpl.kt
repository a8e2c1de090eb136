/*
 * Supplies edition cover bitmaps scaled to fit a caller's bounding box, served from an on-disk
 * cache or downloaded. Construction builds one cache in internal storage and a CoverProvider that
 * shares it, along with the shared file-system and CPU executors. Each request builds a
 * scaled-image URL, rejects empty boxes at once, and otherwise subscribes to CoverProvider and
 * delivers the result on the UI scheduler. The returned Cancelable disposes that subscription and
 * marks the request, so a result that still arrives afterwards is reported as CANCELED.
 */
package fi.selbenix.editions.internal

import android.content.Context
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.IntSize
import fi.selbenix.common.StorageOption
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.editions.CoverError
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverProvider
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.rxjava.disposables.Disposable
import java.net.URL

public class EditionCoverProviderImpl(
    private val downloadQueue: IUrlDownloadQueue,
    context: Context,
    private val isInternetConnectionAvailableProvider: () -> Boolean,
    keepInCachePolicy: KeepInCachePolicy,
) : EditionCoverProvider {
    /**
     * Cache directory in internal storage; writes go through the shared file-system executor and
     * eviction follows keepInCachePolicy.
     */
    private val cache: EditionsCoverCache
    internal val coverProvider: CoverProvider

    /**
     * The cache must be created first because CoverProvider is handed the same instance, so
     * downloads and cached reads use one store.
     */
    init {
        cache = EditionsCoverCache(
            DataStorage.editionsCoverCacheDir(context, StorageOption.INTERNAL),
            ExecutorPool.fsExecutor,
            keepInCachePolicy
        )

        coverProvider = CoverProvider(
            cache = cache,
            fsExecutor = ExecutorPool.fsExecutor,
            cpuExecutor = ExecutorPool.cpuExecutor,
            downloadQueue = downloadQueue
        )
    }

    /**
     * Asks for a FIT-mode image sized to the box at a pixel ratio of 1; the URL constructor throws
     * if the resulting string is not a valid URL.
     */
    private fun coverUrlForEdition(
        edition: Edition,
        boundingBoxSize: IntSize,
    ): URL {
        return URL(ScaledImageUrlProvider.scaledImageUrl(
            imageUrl = edition.coverUrl,
            targetSize = boundingBoxSize,
            dpr = 1,
            mode = ScaledImageUrlProvider.ScaledImageMode.FIT,
        ))
    }

    override fun coverBitmapForEdition(
        edition: Edition,
        boundingBoxSize: IntSize,
        completion: EditionCoverProvider.Completion,
    ): Cancelable {
        // The URL is built before the box is checked, so a malformed cover URL throws even for a
        // zero-sized box.
        val coverUrl = coverUrlForEdition(edition, boundingBoxSize)

        // Both sides must be positive: a 0x200 box goes to the else branch and no fetch starts.
        if (boundingBoxSize.width > 0 && boundingBoxSize.height > 0) {
            // Without a connection the cover can only come from the cache.
            val onlyCached = !isInternetConnectionAvailableProvider.invoke()
            val cancelable = object : Cancelable {
                // Checked inside both callbacks, so a result that arrives after cancel() becomes
                // CANCELED.
                var didCancel = false
                private var disposable: Disposable? = null

                override fun cancel() {
                    disposable?.dispose()
                    disposable = null
                    didCancel = true
                }

                override fun isCanceled() : Boolean {
                    return didCancel
                }

                // Stores the subscription so cancel() can dispose it; it runs only after the
                // object exists.
                fun getCover(edition: Edition, url: URL, boundingBoxSize: IntSize, onlyCached: Boolean) {
                    disposable = coverProvider.getCover(edition.id, url, boundingBoxSize, onlyCached)
                            .observeOn(UiScheduler.scheduler)
                            .subscribeBy(
                                onError = {
                                    if (!didCancel) {
                                        // Every error that is not a cancellation, whatever its
                                        // cause, is reported as NO_CACHED_COVER.
                                        completion.invoke(null, CoverError.NO_CACHED_COVER)
                                    } else {
                                        completion.invoke(null, CoverError.CANCELED)
                                    }
                                },
                                onSuccess = { bitmap ->
                                    if (!didCancel) {
                                        completion.invoke(bitmap, null)
                                    } else {
                                        completion.invoke(null, CoverError.CANCELED)
                                    }
                                }
                            )
                }
            }
            cancelable.getCover(edition, coverUrl, boundingBoxSize, onlyCached)

            return cancelable
        } else {
            // Runs on the caller's thread before returning, not on the UI scheduler.
            completion.invoke(null, CoverError.INVALID_BOUNDING_BOX)

            return ErrorCancelable()
        }
    }
}
