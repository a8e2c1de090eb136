package fi.selbenix.maggio.library.bookshelflist

/** Where the last fetched list data is kept between runs. */
interface ListAPICachePersistence {
    fun save(data: String)

    /**
     * After delete, read returns null until the next save.
     */
    fun delete()

    /** The saved data, or null when there is none. */
    fun read(): String?
}
