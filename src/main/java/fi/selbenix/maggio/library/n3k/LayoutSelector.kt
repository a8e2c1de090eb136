package fi.selbenix.maggio.library.n3k

/**
 * [EvaluationContext] factory that overlays the passed [EvaluationNamespace] on a [DefaultContext].
 */
internal class LayoutSelectorContextMaker(
    private val context: DefaultContext,
) : (EvaluationNamespace) -> EvaluationContext {
    /**
     * Each call builds a fresh context from the shared default, so namespaces passed in separate
     * calls never see each other's values.
     */
    override fun invoke(namespace: EvaluationNamespace): EvaluationContext =
        context.withOverlayNamespace(namespace)
}
