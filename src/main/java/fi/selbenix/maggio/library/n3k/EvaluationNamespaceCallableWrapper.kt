/*
 * Answers every name lookup by passing the name to the supplied function.
 */
package fi.selbenix.maggio.library.n3k

internal data class EvaluationNamespaceCallableWrapper(
    val callable: (key: String) -> Any?
) : EvaluationNamespace {
    override operator fun get(name: String) = callable(name)
}
