package fi.selbenix.common

import android.content.Context
import android.os.StatFs
import java.io.File

private const val MIN_DISK_CACHE_SIZE = 5L * 1024 * 1024
private const val MAX_DISK_CACHE_SIZE = 50L * 1024 * 1024

/**
 * The named directory under the app's cache directory, created if missing.
 */
fun cacheDir(context: Context, name: String): File =
    File(context.cacheDir, name).also { it.mkdirs() }

/**
 * The directory Picasso's own disk cache used before the image cache moved to Cronet.
 */
fun legacyCacheDir(context: Context): File =
    File(context.cacheDir, "picasso-cache")

/**
 * 2% of the space of the file system holding the directory, kept between 5 and 50 MB. Reads the
 * file system, so it must not run on the main thread.
 */
fun calculateDiskCacheSize(dir: File): Long {
    val size = try {
        val statFs = StatFs(dir.absolutePath)
        // 2% of the whole file system. A 100 MB file system gives 2 MB, raised to 5 MB; 64 GB
        // gives about 1.3 GB, capped at 50 MB.
        statFs.blockCountLong * statFs.blockSizeLong / 50
    } catch (e: IllegalArgumentException) {
        Log.warn(e)
        MIN_DISK_CACHE_SIZE
    }
    return size.coerceIn(MIN_DISK_CACHE_SIZE, MAX_DISK_CACHE_SIZE)
}
