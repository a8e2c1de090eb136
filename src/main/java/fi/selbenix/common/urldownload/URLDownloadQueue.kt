/*
 * Runs URL downloads through a Cronet engine and caps how many run at once. Every queue operation
 * posts its work to backgroundExecutor, which also builds the engine and request factory at
 * construction. With the default single-thread executor, that means the pending deque and the
 * running list are only touched from one thread, and no request starts before requestFactory is
 * set. startNextDownload moves pending downloads into runningURLDownloads one per pass, and
 * onDownloadCompleted frees a slot and pulls the next one.
 */
package fi.selbenix.common.urldownload

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.Deque
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.chromium.net.CronetEngine

public class URLDownloadQueue @JvmOverloads constructor(
    private val name: String,
    context: Context,
    public override val urlDownloadFactory: UrlDownloadFactory = URLDownloadQueueKt.defaultUrlDownloadFactory(),
    private val backgroundExecutor: Executor = Executors.newSingleThreadExecutor(),
    private val cacheConfig: CronetFactory.CacheConfig? = null
) : IUrlDownloadQueue, CronetRequestCompletionListener {
    /**
     * Pending downloads in start order; canceled entries may stay here until startNextDownload
     * polls them and skips them.
     */
    private val urlDownloads: Deque<URLDownload> = ArrayDeque()
    private val runningURLDownloads: MutableList<URLDownload> = ArrayList()

    /**
     * Limits only new starts; it is read on the executor thread but written by
     * setMaxConcurrentDownloads on the caller's thread.
     */
    private var maxConcurrency = 10

    private lateinit var cronetEngine: CronetEngine

    private lateinit var requestFactory: CronetRequestFactory


    init {
        initHttpClient(context)
    }

    private fun initHttpClient(context: Context) {
        backgroundExecutor.execute {
            // Assigned inside an executor task, so starting a request depends on this task running
            // before any queued start task.
            cronetEngine = CronetFactory.create(
                context,
                UrlDownloadQueueSettings.INSTANCE.isCertificatePinningDisabled,
                cacheConfig
            )
            requestFactory = CronetRequestFactory(
                cronetEngine,
                Executors.newSingleThreadExecutor(),
                this
            )
        }
    }

@Synchronized
    private fun startNextDownload() {
        backgroundExecutor.execute {
            // When every slot is taken the download stays pending; onDownloadCompleted tries again
            // once a slot frees.
            if (runningURLDownloads.size >= maxConcurrency) {

                return@execute
            }
            val download = urlDownloads.pollFirst() ?: return@execute
            if (download.isCanceled) {
                // Skips the canceled entry and posts a new attempt, so a run of canceled downloads
                // does not stall the queue.
                startNextDownload()
                return@execute
            }
            runningURLDownloads.add(download)
            download.setQueue(this)
            Log.debug("Starting download for URL: ${download.url}")
            download.notifyListenerOnStart()
            val request = requestFactory.request(download)
            try {
                request.start()
            } catch (e: IllegalArgumentException) {
                Log.error("Missing content type for URL: ${download.url}")
                throw e
            }
            // Each pass starts at most one download, so this posts another pass. For example, with
            // a limit of 3 and five pending, three passes start three downloads and the fourth
            // returns at the limit check.
            startNextDownload()
        }
    }

@Synchronized
     public override fun cancelAllDownloads() {
        backgroundExecutor.execute {
            // first copy the lists, then clear them and cancel the copied downloads
            val urlDownloadsCopy = ArrayList(urlDownloads)
            val runningURLDownloadsCopy = ArrayList(runningURLDownloads)
            urlDownloads.clear()
            runningURLDownloads.clear()
            // Running downloads are canceled before pending ones, and both collections are already
            // empty by then.
            for (download in runningURLDownloadsCopy) {
                download.cancel()
            }
            for (download in urlDownloadsCopy) {
                download.cancel()
            }
        }
    }

     fun cancelDownload(download: URLDownload) {
        backgroundExecutor.execute {
            Log.debug("Canceling download for URL: ${download.url}")
            // Removing from both collections covers either state the download may be in; a
            // collection that lacks it is left unchanged.
            runningURLDownloads.remove(download)
            urlDownloads.remove(download)
        }
    }

     override fun onDownloadCompleted(download: URLDownload) {
        backgroundExecutor.execute {
            // Frees this download's slot before trying to start the next pending one.
            runningURLDownloads.remove(download)
            startNextDownload()
        }
    }

@Synchronized
     public override fun prioritizeDownloadWithCancellationOfPreviousInstances(download: URLDownload) {
        backgroundExecutor.execute {
            val urlDownloadsCopy = ArrayList(urlDownloads)
            // Only pending downloads with the same URL are canceled; running ones keep going, and
            // the canceled entries are dropped when polled.
            for (freshDownload in urlDownloadsCopy) {
                val mostRecentUrlEquality = (freshDownload.url == download.url)
                if (mostRecentUrlEquality) {
                    freshDownload.cancel()
                }
            }
            queueDownload(download, prioritized = true)
        }
    }

@Synchronized
     override fun queueDownload(download: URLDownload) {
        queueDownload(download, false)
    }

     public override fun setMaxConcurrentDownloads(maxConcurrentDownloads: Int) {
        // Values below 1 are ignored and the previous limit stays; lowering the limit does not
        // stop downloads already running.
        if (maxConcurrentDownloads < 1) {
            Log.warn("1 is the minimum concurrency for URLDownloadQueue")
            return;
        }
        maxConcurrency = maxConcurrentDownloads;
    }

     override fun toString(): String {
        return "URLDownloadQueue{" +
                "mURLDownloads=" + urlDownloads +
                ", mRunningURLDownloads=" + runningURLDownloads +
                ", mName='" + name + '\'' +
                ", mUrlDownloadFactory=" + urlDownloadFactory +
                ", mMaxConcurrency=" + maxConcurrency +
                '}'
    }

    @Synchronized
     override fun queueDownload(download: URLDownload, prioritized: Boolean) {
        backgroundExecutor.execute {
            download.setQueue(this)
            download.reset()
            if (prioritized) {
                // A prioritized download goes ahead of every pending one, including earlier
                // prioritized downloads.
                urlDownloads.addFirst(download)
            } else {
                urlDownloads.addLast(download)
            }
            startNextDownload()

        }
    }
}
