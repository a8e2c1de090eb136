/*
 * Lays writable local values over a base namespace. Reads check the local values first, and writes
 * go only to them, so set never changes the base. A local null does not hide the base's value,
 * because the lookup falls back on null. copy passes the local values through copyMutableMap and
 * copies the base only when it is writable.
 */
package fi.selbenix.maggio.library.n3k

/// Wraps a namespace so that it can be copied and used temporarily with new values
class SplitNamespace (
    val constants: EvaluationNamespace,
    localValues: Map<String, Any?> = mapOf()): EvaluationNamespaceWritable {

    private var localValues: MutableMap<String, Any?> = localValues.toMutableMap()

    val allLocalValues: Map<String, Any?>
        get() = localValues

    override operator fun get(name: String): Any? {

        return localValues[name] ?: constants[name]

    }

    fun putAll(map: Map<String, Any?>) {
        localValues.putAll(map)
    }

    override operator fun set(name: String, value: Any?) {
        localValues[name] = value
    }

    override fun copy(): SplitNamespace {

        val localValuesCopy = copyMutableMap(localValues)

        val constantsCopy = when(constants) {
            is EvaluationNamespaceWritable -> constants.copy()
            else -> constants
        }

        return SplitNamespace(constantsCopy, localValuesCopy)

    }
}
