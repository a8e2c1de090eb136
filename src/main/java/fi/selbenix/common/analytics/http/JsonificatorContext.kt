/*
 * Serves a Mustache template's lookups from a source map and wraps each value it finds before
 * returning it. Keys may be dotted paths that walk through nested maps. The overrides of
 * containsKey, get, size, isEmpty and containsValue consult the source map; keys, values, entries,
 * getOrDefault and both remove overloads use the inherited HashMap itself.
 */
package fi.selbenix.common.analytics.http

import com.samskivert.mustache.Mustache

/**
 * Wraps the provided source context so that all strings are converted into valid JSON entities when we request values
 * to perform substitutions with
 */
class JsonificatorContext(private val sourceContext: Map<String, Any>) : HashMap<String, Any>() {

    /**
     * Size reflects the source map and is captured once at construction.
     */
    override val size: Int = sourceContext.size

    /**
     * Lambdas and Booleans pass through as they are. Iterables become AnalyticsJsonWrapperArray,
     * and every other non-null value is wrapped in AnalyticsJsonWrapper.
     */
    private fun wrapValue(value: Any?): Any? =
        when (value) {
            null -> null
            is Mustache.Lambda -> value
            is Boolean -> value
            is Iterable<*> -> AnalyticsJsonWrapperArray(value)
            else -> AnalyticsJsonWrapper(value)
        }

    /**
     * An exact key match wins first. Otherwise a key like "user.id" is true only when "user" maps
     * to a Map that contains "id".
     */
    override fun containsKey(key: String): Boolean {
        if (sourceContext.containsKey(key)) {
            return true
        }

        var currentContext = sourceContext
        val segments = key.split(".")
        for (segment in segments) {
            if (!currentContext.containsKey(segment)) {
                return false
            }
            if (segment != segments.last()) {
                val newContext = currentContext[segment] as? Map<String, Any>
                if (newContext == null) {
                    return false
                }
                currentContext = newContext
            }
        }
        return true
    }

    /**
     * A direct non-null match is wrapped and returned. Otherwise the dotted path is walked: for
     * example "user.id" reads source["user"] and then that map's "id".
     */
    override fun get(key: String): Any? {
        sourceContext[key]?.let {
            return wrapValue(it)
        }

        var currentContext: Map<*, *>? = sourceContext
        val segments = key.split(".")
        var result: Any? = null
        for (segment in segments) {
            currentContext ?: return null
            result = currentContext[segment]
            (result as? Map<String, Any>)?.let {
                currentContext = it
            }
        }
        return wrapValue(result)
    }

    override val keys: MutableSet<String>
        get() = super.keys

    override val values: MutableCollection<Any>
        get() = super.values

    override val entries: MutableSet<MutableMap.MutableEntry<String, Any>>
        get() = super.entries

    override fun getOrDefault(key: String, defaultValue: Any): Any {
        return super.getOrDefault(key, defaultValue)
    }

    override fun remove(key: String): Any? {
        return super.remove(key)
    }

    override fun remove(key: String, value: Any): Boolean {
        return super.remove(key, value)
    }

    /**
     * Emptiness follows the source map, consistent with size.
     */
    override fun isEmpty(): Boolean {
        return sourceContext.isEmpty()
    }

    override fun containsValue(value: Any): Boolean {
        return sourceContext.containsValue(value)
    }
}
