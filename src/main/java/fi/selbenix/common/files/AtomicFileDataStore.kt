package fi.selbenix.common.files

import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException

/**
 * Keeps one blob of data in a file. A write replaces the whole file at once through
 * [AtomicFile], so a reader never sees half of a write, even after a crash.
 */
class AtomicFileDataStore(file: File) {
    private val atomicFile = AtomicFile(file)

    /**
     * The stored bytes, or null when nothing has been stored yet.
     */
    @Synchronized
    fun read(): ByteArray? = try {
        // Only a missing file means "nothing stored"; other read errors reach the caller.
        atomicFile.readFully()
    } catch (e: FileNotFoundException) {
        null
    }

    @Synchronized
    fun write(data: ByteArray) {
        // The parent folder must exist before AtomicFile can create its files.
        atomicFile.baseFile.parentFile?.mkdirs()
        val stream = atomicFile.startWrite()
        try {
            stream.write(data)
            atomicFile.finishWrite(stream)
        } catch (e: Exception) {
            // failWrite drops the new data and keeps the previous file; the error is then
            // rethrown.
            atomicFile.failWrite(stream)
            throw e
        }
    }
}
