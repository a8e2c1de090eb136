/*
 * Measures how much disk space downloaded editions take, working on the background executor and
 * sending each result to the callback through the main-thread executor. Both public methods look
 * up the cache directory from DataStorage.issuesCacheDir on every call, using the storage option
 * the provider returns at that moment. A missing cache directory or a missing edition folder is
 * reported as 0 bytes rather than as an error.
 */
package fi.selbenix.editions.internal

import android.content.Context
import fi.selbenix.common.Helpers
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.EditionsDiskUsageProvider
import fi.selbenix.editions.internal.util.DataStorage
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor

class EditionsDiskUsageProviderImpl(
    private val context: Context,
    private val storageLocationProvider: () -> StorageOption,
    private val mainThreadExecutor: Executor,
    private val backgroundExecutor: Executor
) : EditionsDiskUsageProvider {
    /**
     * Returns the absolute paths of root's direct subdirectories only, so plain files at the top
     * level are skipped. It gives an empty list when root is null or missing, or when listFiles
     * returns null.
     */
    private fun onDiskEditionPaths(root: File?): List<String> {
        if (root != null && root.exists()) {
            val files = root.listFiles()
            if (files != null) {
                return files.filter { it.isDirectory }.map { it.absolutePath }
            }
        }

        return emptyList()
    }

    override fun diskUsageByDownloadedEdition(editionId: UUID, callback: (sizeInBytes: Long) -> Unit) {
        backgroundExecutor.execute {
            val storageDirectory = DataStorage.issuesCacheDir(context, storageLocationProvider())
            if (storageDirectory != null) {
                // A folder matches when its absolute path contains the id's string form anywhere.
                // If several folders match, the first one in listFiles order is used.
                val editionsPath = onDiskEditionPaths(storageDirectory).firstOrNull { path ->
                    path.contains(editionId.toString())
                }
                if (editionsPath != null) {
                    val sizeInBytes = Helpers.getFolderSize(File(editionsPath))
                    mainThreadExecutor.execute {
                        callback(sizeInBytes)
                    }
                } else {
                    mainThreadExecutor.execute {
                        callback(0L)
                    }
                }
            } else {
                mainThreadExecutor.execute {
                    callback(0L)
                }
            }
        }
    }

    override fun totalDiskUsageByDownloadedEditionsInBytes(callback: (sizeInBytes: Long) -> Unit) {
        backgroundExecutor.execute {
            val storageDirectory = DataStorage.issuesCacheDir(context, storageLocationProvider())
            if (storageDirectory != null) {
                // Sums the whole cache directory, so loose files are counted here even though the
                // per-edition lookup ignores them.
                val sizeInBytes = Helpers.getFolderSize(storageDirectory)
                mainThreadExecutor.execute {
                    callback(sizeInBytes)
                }
            } else {
                mainThreadExecutor.execute {
                    callback(0L)
                }
            }
        }
    }
}
