package fi.selbenix.maggio.library.news

/** Opens section fronts whose addresses are relative to the app config's section base URL. */
class NewsSectionOpenerController(private val sectionBaseUrl: String) : NewsSectionOpenerFactory {
    /**
     * Each call makes a new opener with the same base URL; never null.
     */
    override fun newSectionOpener(): NewsSectionOpener = NewsSectionOpener(sectionBaseUrl)
}
