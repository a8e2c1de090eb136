/*
 * Builds a WebView response for a local file that may not exist yet, returning at once with a
 * stream that receives its file later. A task scheduled on the executor checks the disk. If the
 * file is missing, it waits for it through LocalFileObserver before handing the File to the
 * stream.
 */
package fi.selbenix.maggio.library.news.asset

import android.webkit.WebResourceResponse
import fi.selbenix.maggio.library.util.LocalFileObserver
import java.io.File
import java.io.InputStream
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class NewsLocalFileResponse {
    companion object Factory {
        fun create(
            filePath: String,
            mimeType: String,
            executor: ScheduledExecutorService,
            callbackExecutor: Executor
        ): WebResourceResponse {
            val inputStream = createFileWaitingInputStream(filePath, executor, callbackExecutor)
            return WebResourceResponse(mimeType, null, inputStream)
        }

        fun createFileWaitingInputStream(
            filePath: String,
            executor: ScheduledExecutorService,
            callbackExecutor: Executor
        ): InputStream {
            val inputStream = BlockingFileInputStream()

            // The 1 ms delay keeps the disk check off the calling thread, so create returns before
            // any file access happens.
            executor.schedule({
                loadFromDisk(filePath, inputStream, executor, callbackExecutor)
            }, 1, TimeUnit.MILLISECONDS)

            return inputStream
        }

        fun loadFromDisk(
            filePath: String,
            inputStream: BlockingFileInputStream,
            executor: ScheduledExecutorService,
            callbackExecutor: Executor
        ) {
            val file = File(filePath)

            if (file.exists()) {
                inputStream.fileIsOnDisk(file)
            } else {
                // When the file is absent, the observer's callback hands the same File object to
                // the stream once it appears.
                LocalFileObserver(filePath = filePath, executor = executor, callbackExecutor = callbackExecutor) {
                    inputStream.fileIsOnDisk(file)
                }
            }
        }
    }
}
