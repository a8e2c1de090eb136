/*
 * Exposes the list's size under "count"; every other name gives null.
 */
package fi.selbenix.maggio.library.n3k

data class EvaluationNamespaceCollectionWrapper(val collection: List<Any>) : EvaluationNamespace {
    override operator fun get(name: String): Any? {
        if ("count" == name) {
            return collection.count()
        }
        return null
    }
}
