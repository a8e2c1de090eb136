package fi.selbenix.maggio.library.news.model

/** An article's type (its "type" value, uppercased); articles without one are NORMAL. */
enum class NewsArticleType {
    /**
     * Names must match the uppercased type value exactly.
     */
    NORMAL,
    FEATURE,
}
