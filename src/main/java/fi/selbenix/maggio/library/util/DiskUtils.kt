/*
 * Reports free, total and used storage in whole megabytes. It reads the internal data directory by
 * default, or the external storage directory when external is true. Each call takes a fresh StatFs
 * snapshot of that path.
 */
package fi.selbenix.maggio.library.util

import android.os.Environment
import android.os.StatFs

object DiskUtils {
    private const val MEGABYTE = 1024L * 1024L

    private fun getStats(external: Boolean): StatFs {
        val absolutePath = (if (external) Environment.getExternalStorageDirectory()
        else Environment.getDataDirectory()).absolutePath
        return StatFs(absolutePath)
    }

    fun freeSpace(external: Boolean = false): Int {
        getStats(external).run {
            // Block size is widened to Long before multiplying so the byte count cannot overflow
            // Int; for example, 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes, which
            // becomes 3906 MB after integer division.
            return (this.availableBlocks * this.blockSize.toLong() / MEGABYTE).toInt()
        }
    }

    fun totalSpace(external: Boolean = false): Int {
        getStats(external).run {
            return (this.blockCount * this.blockSize.toLong() / MEGABYTE).toInt()
        }
    }

    fun usedSpace(external: Boolean = false): Int {
        getStats(external).run {
            // Used bytes are total bytes minus available bytes, divided by MEGABYTE only once so
            // rounding down happens just at the end.
            return ((this.blockCount * this.blockSize.toLong() -
                    this.availableBlocks * this.blockSize.toLong()) / MEGABYTE).toInt()
        }
    }
}
