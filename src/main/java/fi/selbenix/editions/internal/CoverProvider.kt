/*
 * Supplies edition cover bitmaps scaled to fit a bounding box, taken from an on-disk cover cache
 * or downloaded. Cache reads and writes run on the fs scheduler and scaling on the cpu scheduler.
 * A full request uses the cached cover when its size is big enough and downloads otherwise. It
 * keeps the downloaded bytes when they are wider than what is cached. Any failure falls back to
 * the cache-only path.
 */
package fi.selbenix.editions.internal

import android.graphics.Bitmap

import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.URLDownloadMemoryResponse
import fi.selbenix.common.rx.URLDownloadRequest
import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers

import java.net.URL
import java.util.UUID
import java.util.concurrent.Executor

import android.graphics.BitmapFactory

class CoverProvider constructor(private val cache: EditionsCoverCache,
                                fsExecutor: Executor,
                                cpuExecutor: Executor,
                                downloadQueue: IUrlDownloadQueue) {
    private val urlSingleFactory: URLSingleFactory = URLSingleFactory.make(downloadQueue)
    private val fsScheduler: Scheduler = Schedulers.from(fsExecutor)
    private val cpuScheduler: Scheduler = Schedulers.from(cpuExecutor)

    /**
     * Starts from a dummy value so that observeOn moves the cache read onto the fs thread and the
     * scaling onto the cpu thread.
     */
    private fun getCoverFromCache(editionId: UUID, boundingBox: IntSize): Single<Bitmap> {
        return Single.just(Unit)
                .observeOn(fsScheduler)
                .map<Bitmap>({
                    // A missing cover becomes an error on the Single instead of a null bitmap.
                    val cachedCover = cache.coverForEdition(editionId) ?: throw Exception("no cached bitmap")

                    cachedCover
                })
                .observeOn(cpuScheduler)
                .map<Bitmap>({ image -> scaleCover(image, boundingBox) })
    }

    private fun scaleCover(image: Bitmap, boundingBox: IntSize): Bitmap {
        // Width is the image width scaled to the box height, capped at the box width. For example,
        // a 600x800 image in a 300x300 box gives min(600*300/800, 300) = 225.
        val width = Math.rint(Math.min(image.width.toFloat() * boundingBox.height / image.height, boundingBox.width.toFloat()).toDouble()).toFloat().toInt()
        // Height keeps the aspect ratio of the new width, so 800*225/600 = 300 in the example
        // above.
        val height = Math.rint((image.height * width.toFloat() / image.width).toDouble()).toFloat().toInt()

        // Returns the same bitmap when no resize is needed.
        return if (width != image.width || height != image.height)
            Bitmap.createScaledBitmap(image, width, height, true)
        else
            image
    }

    /**
     * Either dimension is enough: a cached 200x900 cover counts as big enough for a 300x300 box.
     */
    private fun coverSizeIsBigEnough(sizeA: IntSize, sizeB: IntSize): Boolean {
        return sizeA.width >= sizeB.width || sizeA.height >= sizeB.height
    }

    fun getCover(editionId: UUID, url: URL, boundingBoxSize: IntSize, cacheOnly: Boolean): Single<Bitmap> {
        return if (cacheOnly) {
            getCoverFromCache(editionId, boundingBoxSize)
        }
        else {
            Single.just(Unit)
                    .observeOn(fsScheduler)
                    .flatMap<Bitmap> {
                        // The size is read before the bitmap, so an unsuitable cover is never
                        // decoded from the cache.
                        val cachedCoverSize = cache.coverSizeForEdition(editionId)

                        // Use the cached cover if it is large enough, otherwise download it
                        if (cachedCoverSize != null
                                    && coverSizeIsBigEnough(cachedCoverSize, boundingBoxSize)) {
                            val cachedCover = cache.coverForEdition(editionId)
                                    ?: throw Exception("no cover in cache")
                            Single.just(scaleCover(cachedCover, boundingBoxSize))
                        }
                        else {
                            urlSingleFactory
                                    .makeMemorySingle(URLDownloadRequest(url))
                                    .observeOn(fsScheduler).map { result: URLDownloadMemoryResponse ->
                                        val coverBitmap = BitmapFactory.decodeByteArray(result.bytes, 0, result.bytes.size)

                                        // A missing cached size counts as width 0, so the first
                                        // download is always saved.
                                        if ((cachedCoverSize?.width ?: 0) < coverBitmap.width) {
                                            cache.saveCoverForEdition(editionId, result.bytes)
                                        }

                                        coverBitmap
                                    }
                        }
                    }
                    .onErrorResumeNext(getCoverFromCache(editionId, boundingBoxSize))
        }
    }
}
