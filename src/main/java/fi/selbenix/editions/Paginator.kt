package fi.selbenix.editions

/**
 * Pages through a list of editions; each call to [next] delivers the following page, or a failure
 * such as [InvalidPaginatorException].
 */
public interface Paginator {
    /**
     * Failures come as a failed Result, not as thrown exceptions.
     */
    public fun next(callback: (Result<Page>) -> Unit)
}
