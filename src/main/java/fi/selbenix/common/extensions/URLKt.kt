@file:JvmName("URLKt")

package fi.selbenix.common.extensions

import android.net.Uri
import fi.selbenix.common.Log
import java.net.URL

/**
 * Utility method converting a java URL to android.net.Uri.
 */
fun URL.androidUri(): Uri {
    return Uri.parse(this.toString())
}

/**
 * Returns an array of query parameters from the query component
 * @return Array of query parameters in the same order as in [URL]. Empty array if the query component is missing or blank.
 */
internal fun URL.queryParams(): List<QueryKeyValuePair> {
    return mutableListOf<QueryKeyValuePair>().apply {
        // A null or blank query yields an empty list instead of one pair with an empty key.
        query?.takeUnless { it.isBlank() }?.also { queryString ->
            queryString.split("&").forEach { combinedPair ->
                combinedPair.split("=").also { components ->
                    when {
                        // A pair with more than one "=" is logged and dropped; "a" gives key "a"
                        // with a null value, "a=" gives an empty value.
                        components.size > 2 -> Log.warn("Unsupported component size: ${components.size} ($combinedPair)")
                        else -> add(QueryKeyValuePair(components[0], components.elementAtOrNull(1)))
                    }
                }
            }
        }
    }
}
