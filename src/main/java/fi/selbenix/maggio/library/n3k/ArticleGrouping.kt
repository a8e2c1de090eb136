package fi.selbenix.maggio.library.n3k

/** The kind of group an article sits in, decided from the first article of its group. */
enum class ArticleGrouping {
    INSIDE_CAROUSEL,
    INSIDE_COLLECTION,
    INSIDE_SMALL_GROUP,
    UNGROUPED,
}
