package fi.selbenix.maggio.library.news

/** Makes section front openers; gives null while sections cannot be opened. */
interface NewsSectionOpenerFactory {
    /**
     * Callers must handle null rather than assume an opener exists.
     */
    fun newSectionOpener(): NewsSectionOpener?
}
