package fi.selbenix.maggio.library.assetpacks

import android.util.DisplayMetrics
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.async.RunnableHandlerQueue
import fi.selbenix.common.files.SafeFileNamer
import fi.selbenix.common.interfaces.RunnableQueue
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.richiefetch.Fetch
import fi.selbenix.richiefetch.download.Download
import java.io.File
import java.util.concurrent.Executor

/**
 * [AssetPackRequest] handles downloading an asset pack and
 * creating an [AssetPack] from the finished download. It uses the baseDir
 * passed to it to determine where to store the downloaded files.
 */
class AssetPackRequest(
    private val manifestUrl: String,
    private val baseDir: String,
    private val fetch: Fetch,
    private val displayDpiScale: Float,
    private val drawableTargetDensity: DisplayMetrics
) : Download.DownloadDelegate {

    private var completion: ((AssetPack?, Boolean) -> Unit)? = null
    private var download: Download? = null

    private val callbackQueue: RunnableQueue = RunnableHandlerQueue().newQueue()
    private val backgroundExecutor: Executor = ExecutorPool.fsExecutor

    /**
     * Request the asset pack described by the manifest at the URL given at
     * construction time **on a background queue**.
     * @param completion a completion block which will get called
     * with the [AssetPack] (or null) and a boolean success
     */
    fun requestAssetPack(completion: (AssetPack?, Boolean) -> Unit) {
        this.completion = completion
        // Runs on the file-system executor because checking and creating the assets directory does
        // disk I/O.
        backgroundExecutor.execute {
            if (!downloadAsset()) {
                // Only a failed directory setup or start is reported from here, directly on the
                // background thread; once a download has started, the delegate callbacks report the
                // outcome instead.
                this.completion?.invoke(null, false)
            }
        }
    }

    private fun downloadAsset(): Boolean {
        val manifestPath = manifestFilePath()
        val dirPath = assetsDirPath()

        val assetFolder = File(dirPath)

        // Returns false when the directory is missing and cannot be created, or the download cannot
        // start; an existing directory is reused.
        if (!assetFolder.exists() && !assetFolder.mkdirs()) {
            return false
        }

        download = fetch.startDownloadingManifest(manifestUrl, manifestPath, dirPath, this)
        return download != null
    }

    override fun onDownloadSuccess(download: Download) {
        // Clears the reference once the download has finished.
        this.download = null
        val assetPack = AssetPack(
            assetsDirPath(),
            drawableTargetDensity,
            displayDpiScale,
            UiThreadExecutor,
            backgroundExecutor
        )
        // Success and failure from the download are delivered through callbackQueue, so the
        // completion does not run on the thread that invoked the delegate.
        callbackQueue.post {
            completion?.invoke(assetPack, true)
        }
    }

    override fun onDownloadFail(download: Download, e: Exception?) {
        this.download = null
        callbackQueue.post {
            completion?.invoke(null, false)
        }
    }

    override fun onDownloadProgress(download: Download, bytesDownloaded: Long, totalBytes: Long) {
    }

    override fun onFileDownloadedToRelativePath(download: Download, fileRelativePath: String) {
    }

    private fun assetsDirPath() : String {
        // The directory name is the manifest's file name plus "-assets", so the manifest file and
        // its assets sit side by side in baseDir without clashing.
        val assetsDirName = SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(manifestUrl) + "-assets"
        val assetsDirFile = File(baseDir, assetsDirName)
        return assetsDirFile.absolutePath
    }

    private fun manifestFilePath() : String {
        val filename = SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(manifestUrl)
        // When no name can be derived from the URL, an error report is sent and an empty path is
        // returned instead of throwing.
        if (filename == null) {
            RichieErrorReporting.INSTANCE.sendErrorReport("Could not generate manifest filename", "Context", mapOf("URL" to manifestUrl))
            return ""
        }
        return File(baseDir, filename).absolutePath
    }

    companion object {
        const val MAGGIO_ASSETS_DIR = "MaggioAssets"
    }
}
