package fi.selbenix.maggio.library.news

/** Makes article openers; gives null while articles cannot be opened yet. */
interface NewsArticleOpenerFactory {
    /**
     * Callers must handle null rather than assume an opener exists.
     */
    fun newArticleOpener(): NewsArticleOpener?
}
