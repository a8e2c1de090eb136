package fi.selbenix.common.urldownload

/**
 * Example: {"Accept": ["a", "b"]} flattens to {"Accept": "a, b"}; "café" becomes "caf?".
 */
object HeaderUtils {
    /**
     * One value per header name: repeated headers are joined with ", " as HTTP allows.
     */
    fun getFlattenedHeaderFields(headers: Map<String, List<String>>): Map<String, String> =
        headers.mapValues { (_, values) -> values.joinToString(", ") }

    /**
     * Header names and values must be ASCII; every other character becomes '?'.
     */
    fun lossyConvertToAscii(string: String): String =
        string.map { if (it.code < 128) it else '?' }.joinToString("")
}
