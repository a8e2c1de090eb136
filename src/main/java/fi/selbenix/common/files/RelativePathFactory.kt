package fi.selbenix.common.files

import java.io.File

/**
 * Turns paths inside [basePath] into paths relative to it and back, so stored paths stay valid
 * when the base folder moves.
 */
class RelativePathFactory(basePath: String) {
    private val base = File(basePath).absoluteFile

    /**
     * The path relative to the base, or null for a path outside the base.
     */
    fun relativePath(absolutePath: String): String? {
        val file = File(absolutePath).absoluteFile
        // File.startsWith compares whole path parts, so "/data/app2" is not inside "/data/app".
        // The base itself gives "".
        if (!file.startsWith(base)) {
            return null
        }
        return file.toRelativeString(base)
    }

    fun absolutePath(relativePath: String): String = File(base, relativePath).path
}
