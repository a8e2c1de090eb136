package fi.selbenix.common

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.security.MessageDigest
import kotlin.math.ceil
import kotlin.math.max

/**
 * File, display and hashing helpers shared by every module. The load and save helpers never
 * throw: a failure is logged and reported as null or false.
 */
object Helpers {

    // Display

    @JvmStatic
    fun convertDpToPixels(context: Context, dp: Number): Float =
        dp.toFloat() * context.resources.displayMetrics.density

    /**
     * dp = px / density, so 300 px at density 2.625 is about 114.3 dp.
     */
    @JvmStatic
    fun convertPixelsToDp(context: Context, px: Number): Float =
        px.toFloat() / context.resources.displayMetrics.density

    /**
     * Dots per inch, for example 420; density is this divided by 160, so 420 gives 2.625.
     */
    @JvmStatic
    fun getDeviceDpi(context: Context): Int =
        context.resources.displayMetrics.densityDpi

    /**
     * Pixels per dp, for example 2.625 on a 420 dpi screen.
     */
    @JvmStatic
    fun getDisplayDpiScale(context: Context): Float =
        context.resources.displayMetrics.density

    /**
     * The scale rounded up to a whole number, so 2.625 gives 3.
     */
    @JvmStatic
    fun getDisplayDpiScaleCeiled(context: Context): Int =
        ceil(getDisplayDpiScale(context)).toInt()

    /**
     * The display size in pixels in the current orientation.
     */
    @JvmStatic
    fun getDisplayResolution(context: Context): IntSize {
        val metrics = context.resources.displayMetrics
        return IntSize(metrics.widthPixels, metrics.heightPixels)
    }

    /**
     * A square whose side is the longer display dimension in dp, so it fits either orientation.
     */
    @JvmStatic
    fun getSquaredMaxDisplayResolutionDP(context: Context): IntSize {
        val metrics = context.resources.displayMetrics
        // Example: 1080 x 2340 px at density 2.625 gives 2340 / 2.625 = 891.4, truncated to 891
        // dp.
        val side = (max(metrics.widthPixels, metrics.heightPixels) / metrics.density).toInt()
        return IntSize(side, side)
    }

    // Values

    @JvmStatic
    fun clamp(value: Int, min: Int, max: Int): Int =
        value.coerceIn(min, max)

    /**
     * Whole seconds since the Unix epoch.
     */
    @JvmStatic
    fun getDateAsSeconds(): Long =
        System.currentTimeMillis() / 1000

    /**
     * MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which are the ones
     * an implicit startActivity can reach.
     */
    @JvmStatic
    fun isIntentAvailable(context: Context, intent: Intent): Boolean =
        context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isNotEmpty()

    // Hashing

    /**
     * SHA-256 of the UTF-8 bytes, as 64 lowercase hex digits.
     */
    @JvmStatic
    fun sha256Hash(string: String): String =
        sha256Hash(string.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    /**
     * A new digest on each call, since MessageDigest instances are not safe to share between
     * threads.
     */
    @JvmStatic
    fun sha256Hash(bytes: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(bytes)

    // Serialization

    /**
     * Java serialization of the object; null if it (or anything it holds) is not serializable.
     */
    @JvmStatic
    fun serialize(value: Any?): ByteArray? =
        try {
            val bytes = ByteArrayOutputStream()
            // use closes the stream, which flushes it, before the bytes are taken.
            ObjectOutputStream(bytes).use { it.writeObject(value) }
            bytes.toByteArray()
        } catch (e: IOException) {
            Log.warn(e)
            null
        }

    @JvmStatic
    fun deserialize(bytes: ByteArray): Any? =
        try {
            // Any exception, such as corrupt bytes or a class that cannot be found, yields null.
            ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() }
        } catch (e: Exception) {
            Log.warn(e)
            null
        }

    // Files

    @JvmStatic
    fun loadBytesFromDisk(file: File): ByteArray? =
        try {
            // Reads the whole file into memory; a missing file throws FileNotFoundException, an
            // IOException, and so gives null.
            file.readBytes()
        } catch (e: IOException) {
            Log.warn("Could not read $file", e)
            null
        }

    @JvmStatic
    fun loadStringFromDisk(file: File): String? =
        loadBytesFromDisk(file)?.toString(Charsets.UTF_8)

    /**
     * Null when the file is missing, unreadable or not a JSON object.
     */
    @JvmStatic
    fun loadJsonObject(file: File): JSONObject? {
        val string = loadStringFromDisk(file) ?: return null
        return try {
            // A JSON array or any other non-object text throws here, so the result is null.
            JSONObject(string)
        } catch (e: JSONException) {
            Log.warn("Invalid JSON in $file", e)
            null
        }
    }

    /**
     * A missing resId throws Resources.NotFoundException, which this method does not catch.
     */
    @JvmStatic
    fun loadRawStringResource(context: Context, resId: Int): String =
        context.resources.openRawResource(resId).use { it.readBytes().toString(Charsets.UTF_8) }

    /**
     * Creates missing parent directories and replaces any earlier content.
     */
    @JvmStatic
    fun saveBytesToDisk(file: File, bytes: ByteArray): Boolean =
        try {
            // absoluteFile, because a bare relative name has no parentFile; if mkdirs fails,
            // writeBytes reports the error.
            file.absoluteFile.parentFile?.mkdirs()
            file.writeBytes(bytes)
            true
        } catch (e: IOException) {
            Log.warn("Could not write $file", e)
            false
        }

    @JvmStatic
    fun saveStringToDisk(file: File, string: String): Boolean =
        saveBytesToDisk(file, string.toByteArray(Charsets.UTF_8))

    @JvmStatic
    fun copyFile(source: File, destination: File): Boolean =
        try {
            // A missing source throws NoSuchFileException, an IOException, and so gives false.
            source.copyTo(destination, overwrite = true)
            true
        } catch (e: IOException) {
            Log.warn("Could not copy $source to $destination", e)
            false
        }

    /**
     * Copies the whole tree, replacing files that already exist in the target.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun copyDirectory(source: File, target: File) {
        // Stops at the first failure by throwing; files copied before it remain in the target.
        source.copyRecursively(target, overwrite = true)
    }

    /**
     * Deletes the directory and everything in it; true when nothing of it is left. A part that
     * another deleter removes meanwhile counts as deleted.
     */
    @JvmStatic
    fun deleteDirectory(directory: File): Boolean {
        // Each subdirectory is emptied before its own delete; listFiles is null for a missing
        // directory, so nothing is walked.
        directory.listFiles()?.forEach { if (it.isDirectory) deleteDirectory(it) else it.delete() }
        return directory.delete() || !directory.exists()
    }

    /**
     * Total length of the files under the directory, in bytes.
     */
    @JvmStatic
    fun getFolderSize(directory: File): Long =
        directory.walkTopDown().filter { it.isFile }.sumOf { it.length() }
}
