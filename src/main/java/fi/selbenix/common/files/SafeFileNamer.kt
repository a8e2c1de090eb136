package fi.selbenix.common.files

import java.security.MessageDigest

/**
 * Names files and folders after URLs.
 */
object SafeFileNamer {
    /**
     * The lowercase hex SHA-256 of the URL: the same URL always gives the same name, which holds
     * only the characters 0-9 and a-f. Null for a null URL.
     */
    fun uniqueFileSystemSafePathComponentFromUrl(url: String?): String? {
        url ?: return null
        // Always 64 characters: 32 digest bytes, two hex digits each. A negative byte such as -1
        // is written as "ff".
        return MessageDigest.getInstance("SHA-256")
            .digest(url.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }
}
