package fi.selbenix.common

import java.io.File

object IOUtils {
    fun interface DeleteCompletion {
        fun onDeletionCompleted()
    }

    /**
     * Deletes the directory tree on the file-system executor, ignoring failures, then runs the
     * completion (if any) on the main thread.
     */
    @JvmStatic
    fun deleteDirQuietlyInBackground(directory: File?, completion: DeleteCompletion?) {
        ExecutorPool.fsExecutor.execute {
            // A null directory skips the delete, but the completion still runs, posted only after
            // the delete has finished or failed.
            if (directory != null && !directory.deleteRecursively()) {
                Log.warn("Could not delete all of $directory")
            }
            if (completion != null) {
                UiThreadExecutor.execute { completion.onDeletionCompleted() }
            }
        }
    }
}
