/*
 * Turns a map keyed by name paths into nested string-keyed maps, and copies a map together with
 * any MutableMapNamespace values stored in it.
 */
package fi.selbenix.maggio.library.n3k

fun makeNamespaceMapWithStringListToAny(source: Map<List<String>, Any>): Map<String, Any> {
    fun MutableMap<String, Any>.insertInto(key: List<String>, value: Any) {
        // An empty path adds nothing.
        val rootKey = key.firstOrNull() ?: return
        val remainingKeys = key.drop(1)

        if (remainingKeys.isEmpty()) {
            put(rootKey, value)
        } else {
            val internalMap =
                get(rootKey) as? MutableMap<String, Any> ?: run {
                    mutableMapOf<String, Any>().also {
                        put(rootKey, it)
                    }
                }
            internalMap.insertInto(remainingKeys, value)
        }
    }

    val map = mutableMapOf<String, Any>()
    source.forEach { (key, value) ->
        map.insertInto(key, value)
    }
    return map
}

/** Copies the map, copying nested MutableMapNamespace values as well. */
internal fun copyMutableMap(map: MutableMap<String, Any?>): MutableMap<String, Any?> {
    return map.entries.associateTo(mutableMapOf()) { (k, v) ->
        k to if (v is MutableMapNamespace) {
            v.copy()
        } else {
            v
        }
    }
}
