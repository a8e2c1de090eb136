package fi.selbenix.maggio.library.n3k

/** The kind of group a section title is made for. */
enum class TitleType {
    CAROUSEL,
    COLLECTION,
    SMALL_LIST_GROUP,
}
