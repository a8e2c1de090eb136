/*
 * Wraps a name lookup so non-null results are kept in and served from an LruCache.
 */
@file:JvmName("AssetAccessKt")

package fi.selbenix.maggio.library.n3k

import android.util.LruCache

internal fun <V : Any> LruCache<String, V>.memoized(f: (String) -> V?): (String) -> V? {
  return { key ->
    get(key) ?: f(key)?.also { put(key, it) }
  }
}
