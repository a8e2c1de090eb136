/*
 * Resolves files, fonts and images inside one asset directory, returning null or a fallback when a
 * file is missing. Image lookups pick a density-suffixed variant through loadImageFile before
 * decoding. The callback form of getDrawable decodes on the background executor and hands the
 * result back on the main-thread executor.
 */
package fi.selbenix.maggio.library.assetpacks

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import java.io.File
import java.util.concurrent.Executor
import kotlin.math.ceil
import org.apache.commons.io.FilenameUtils

class AssetPack(
    val assetsDir: String,
    private val drawableTargetDensity: DisplayMetrics,
    private val displayDpiScale: Float,
    private val mainThreadExecutor: Executor,
    private val backgroundExecutor: Executor,
) {
    companion object {
        /**
         * Placeholder pack with an empty directory and zero scale, which loadImageFile clamps to 1
         * so that no suffix is used.
         */
        fun noAssetPack() = AssetPack("", DisplayMetrics(), 0f, ExecutorPool.uiExecutor, ExecutorPool.cpuExecutor)
    }

    private fun fileSuffixForDpiScale(dpiScale: Int): String {
        return if (dpiScale == 1) "" else "@${dpiScale}x"
    }

    private fun loadImageFile(imageFileName: String): File {
        val desiredDpi = ceil(displayDpiScale).toInt()
        val dpi = Helpers.clamp(desiredDpi, 1, 3)

        val suffix = fileSuffixForDpiScale(dpi)

        val basePathSlashIndex = maxOf(imageFileName.lastIndexOf('/'), imageFileName.lastIndexOf('\\'))

        val basePath = FilenameUtils.removeExtension(imageFileName.substring(basePathSlashIndex + 1))
        var baseName = FilenameUtils.removeExtension(imageFileName)

        var extIndex = imageFileName.lastIndexOf('.')
        // A dot before the last separator belongs to a directory name, so the file has no
        // extension.
        if (basePathSlashIndex > extIndex) {
            extIndex = -1
        }

        val ext = if (extIndex == -1) "" else imageFileName.substring(extIndex + 1)
        if (ext.isNotBlank()) {
            baseName += "$suffix.$ext"
        } else {
            baseName += suffix
        }

        var imageFile: File?
        imageFile = File(assetsDir, baseName)
        if (imageFile.exists()) {
            return imageFile
        }

        // Search for a file with the scaled name and any extension
        imageFile = imageFile.parentFile
            ?.walk()
            ?.firstOrNull { FilenameUtils.removeExtension(it.name) == basePath + suffix }
        if (imageFile?.exists() == true) {
            return imageFile
        }

        imageFile = File(assetsDir, imageFileName)
        // Falls back to the @3x variant whatever the display density. Like the other searches,
        // walk() recurses into subfolders and takes the first name match.
        imageFile = imageFile.parentFile
            ?.walk()
            ?.firstOrNull { FilenameUtils.removeExtension(it.name) == basePath + "@3x" }

        if (imageFile?.exists() == true) {
            return imageFile
        }

        imageFile = File(assetsDir, imageFileName)
        imageFile = imageFile.parentFile
            ?.walk()
            ?.firstOrNull { FilenameUtils.removeExtension(it.name) == basePath }
        if (imageFile?.exists() == true) {
            // Find a file from the asset pack with any extension
            return imageFile
        }

        // fallback to the base image file name with given extension
        return File(assetsDir, imageFileName)
    }

    fun getDataFile(fileName: String): ByteArray? {
        val dataFile = File(assetsDir, fileName)

        if (!dataFile.exists()) {
            return null
        }

        return dataFile.readBytes()
    }

    fun getDrawable(fileName: String): Drawable? {
        val imageFile = loadImageFile(fileName)
        // loadImageFile can return a path that does not exist, so existence is checked again here.
        if (!imageFile.exists()) {
            return null
        }

        val drawable = Drawable.createFromPath(imageFile.path)
        // Only bitmaps carry a density; setting it makes them scale to the display metrics passed
        // in.
        if (drawable is BitmapDrawable) {
            drawable.setTargetDensity(drawableTargetDensity)
        }
        return drawable
    }

    /**
     * Completion always runs on the main-thread executor, receiving null when no image file is
     * found.
     */
    fun getDrawable(fileName: String, completion: (Drawable?) -> Unit) {
        backgroundExecutor.execute {
            val drawable = getDrawable(fileName)
            mainThreadExecutor.execute { completion(drawable) }
        }
    }

    fun getFile(fileName: String): File? {
        val assetFile = File(assetsDir, fileName)
        if (!assetFile.exists()) {
            return null
        }
        return assetFile
    }

    fun getFilePath(fileName: String): String? {
        return getFile(fileName)?.absolutePath
    }

    /**
     * .ttf is checked before .otf, so the .ttf file wins when both exist.
     */
    fun fontFile(fontName: String): File? {
        for (fontExtension in listOf(".ttf", ".otf")) {
            val fontFile = File(assetsDir, "${fontName}${fontExtension}")
            if (fontFile.exists()) {
                return fontFile
            }
        }
        return null
    }
}
